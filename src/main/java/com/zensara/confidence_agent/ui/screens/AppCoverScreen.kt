/*
 * Draws a static full-screen cover: a cropped image fills the screen, and a column laid over it
 * puts a title block at the top and a closing line at the bottom. It takes no parameters and holds
 * no state.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.ui.theme.Cream
import com.zensara.confidence_agent.ui.theme.Ink
import com.zensara.confidence_agent.ui.theme.SageDark

@Composable
fun AppCoverScreen() {
    // Box stacks its children in order, so the image drawn first sits behind the text column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Cream),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop scales the image to cover the whole screen while keeping its aspect ratio, cutting
        // off any overflow instead of leaving bands of Cream.
        Image(
            painter = painterResource(R.drawable.app_cover_v1),
            contentDescription = "鸭力Go勇敢迈出一步",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // systemBarsPadding comes before the fixed padding so the text clears the status and
        // navigation bars; SpaceBetween then sends the first child to the top and the last to the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 28.dp, vertical = 46.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Grouping title and subtitle makes SpaceBetween treat them as one top item.
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Copies displaySmall with only its size changed to 42sp, keeping the theme's
                // other text settings.
                Text(
                    text = "鸭力Go",
                    style = MaterialTheme.typography.displaySmall.copy(fontSize = 42.sp),
                    color = Ink,
                )
                Text(
                    text = "慢慢长成自己的样子",
                    style = MaterialTheme.typography.titleMedium,
                    color = SageDark,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                    fontWeight = FontWeight.Normal,
                )
            }

            // As the last child, this line is pinned to the bottom of the padded area.
            Text(
                text = "每一小步，都值得被看见",
                style = MaterialTheme.typography.bodyLarge,
                color = SageDark,
                textAlign = TextAlign.Center,
            )
        }
    }
}
