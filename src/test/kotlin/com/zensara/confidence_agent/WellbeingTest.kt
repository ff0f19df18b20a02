/*
 * Drives the daily check-in, the stress screen and its charts, stress preferences, the life-impact
 * self-check, trusted contacts and the support circle against a local stub server. Results are
 * checked through WellbeingApiClient and SupportApiClient calls. The home helper skips onboarding
 * and waits for the check-in dialog, and idle waits until the refresh button is enabled again, so
 * steps never race a running load. The last two tests call the client and the formatting helpers
 * directly, without the Activity.
 */
package com.zensara.confidence_agent

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.SupportApiClient
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.remote.nullableScore
import com.zensara.confidence_agent.data.sms.SmsReceiptState
import com.zensara.confidence_agent.ui.screens.maskContactPhone
import com.zensara.confidence_agent.ui.screens.noticeTime
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wellbeing (stress temperature), daily check-in, self-check, trusted contacts and the support circle. */
@RunWith(RobolectricTestRunner::class)
class WellbeingTest {
    private val server = startStub()

    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    /**
     * The id comes from the running Activity's preferences, so this is only valid after the rule
     * has launched it.
     */
    private val device get() = DeviceIdStore(rule.activity).get()
    private val api = WellbeingApiClient()

    /**
     * onNodeWithText needs exactly one match, so tap fails if a text appears twice on screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    /** Skips onboarding and waits for Home's daily check-in dialog; postpones it unless told. */
    private fun home(postpone: Boolean = true) {
        rule.waitForText("跳过")
        rule.onNodeWithText("跳过").performClick()
        // Step one of the two-step check-in dialog must open by itself on Home.
        rule.waitForText("每日打卡  1 / 2")
        if (postpone) rule.onNodeWithText("取消").performClick()
    }

    private fun openStressScreen() {
        tap("查看趋势与每日打卡  ›")
        idle()
    }

    /** Waits until the page's refresh button is enabled again, i.e. its loading ended. */
    private fun idle() = rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("刷新").assertIsEnabled() }.isSuccess }

    @Test
    fun homeCardCheckInMoodThenPressureShowsTodaysScore() {
        home(postpone = false)
        tap("开心"); tap("下一步")
        rule.waitForText("每日打卡  2 / 2")
        tap("负担比较大"); tap("完成")
        rule.waitForText("今日压力 · 53")
        rule.onNodeWithText("有一些负担").assertExists()
        rule.onAllNodesWithText("每日打卡  2 / 2").assertCountEquals(0)
        val today = runBlocking { api.request("today", device) }.getJSONObject("today")
        // The server stores the chosen mood as 4 and the pressure answer as a self score of 75.
        assertEquals(4, today.getInt("mood")); assertEquals(75, today.getInt("self_score"))
    }

    @Test
    fun postponedPromptStaysClosedAndStressScreenChecksInChartsAndRefreshes() {
        home()
        rule.onNodeWithText("成长").performClick(); rule.waitForIdle()
        rule.onNodeWithText("首页").performClick()
        // The sleep leaves time for the postponed prompt to reopen if it were going to, before
        // asserting it stays closed.
        rule.waitForText("今日压力 · —"); Thread.sleep(1500); rule.waitForIdle()
        rule.onAllNodesWithText("每日打卡  1 / 2").assertCountEquals(0)

        openStressScreen()
        // The lowest mood and the heaviest pressure give a score of 100, above the default
        // reminder line of 70.
        tap("今日打卡"); tap("难受"); tap("下一步"); tap("现在很难承受"); tap("完成")
        rule.waitForText("今日压力 · 100")
        rule.waitForText("已记录 1 / 7 天 · 空白表示未记录")
        rule.onNodeWithText("已达到你的提醒线 70，今天多照顾自己一点。").assertExists()
        rule.onNodeWithContentDescription("${LocalDate.now()}，压力100").assertExists()
        // Switching to a month or a year widens the window to 30 or 365 days, while still counting
        // one recorded day.
        tap("一月"); idle(); rule.waitForText("已记录 1 / 30 天 · 空白表示未记录")
        tap("一年"); idle(); rule.waitForText("已记录 1 / 365 天 · 空白表示未记录")

        // The check is posted behind the screen's back, so a score of 0 appearing after the
        // refresh proves the refresh reloads from the server.
        runBlocking { api.postCheck(device, 4, 0) }.getOrThrow()
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("今日压力 · 0")
        rule.onNodeWithText("此刻较轻松").assertExists()
        rule.onNodeWithText("重新打卡").assertExists()
    }

    @Test
    fun stressPreferencesAreSavedAndReloaded() {
        home()
        openStressScreen()
        tap("压力偏好"); rule.waitForText("提醒线：70")
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The first slider is the reminder line and the second is the self-rating share.
        // SetProgress passes the setter to the lambda.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        rule.waitForText("提醒线：80")
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        rule.waitForText("主动自评占比：40%", substring = true)
        tap("保存偏好")
        rule.waitForText("已保存：提醒线 80")
        val saved = runBlocking { api.request("today", device) }.getJSONObject("preferences")
        assertEquals(80, saved.getInt("reminder_threshold")); assertEquals(40, saved.getInt("weight_question_ratio"))

        // Two backs leave the preferences page and the stress screen, so reopening reloads the
        // saved values.
        back(); back()
        openStressScreen()
        tap("压力偏好")
        rule.waitForText("提醒线：80")
        rule.waitForText("主动自评占比：40%", substring = true)
    }

    @Test
    fun selfCheckAsksFourQuestionsGivesFeedbackCounsellingAndSupportCircle() {
        home()
        openStressScreen()
        tap("生活影响自查"); rule.waitForText("1 / 4")
        // Three answers of clear impact lead to the fourth question on safety risk.
        repeat(3) { tap("影响明显"); tap("下一题") }
        rule.waitForText("是否已经到了安全风险？")
        tap("是"); rule.waitForText("请立即联系当地紧急服务。")
        // Switching the safety answer back to no must remove the emergency notice.
        tap("否"); rule.onAllNodesWithText("请立即联系当地紧急服务。").assertCountEquals(0)
        tap("提交本地反馈")
        rule.waitForText("下一步更适合的是专业支持或读名服务。")
        rule.waitForText("专业咨询")
        tap("专业咨询")
        // The counselling button must start an activity with the booking address as its data.
        assertEquals("https://counseling.example.org/book", shadowOf(rule.activity).nextStartedActivity.dataString)
        tap("找一个人聊聊")
        rule.waitForText("建立你的支持网络")
        back()
        rule.waitForText("生活影响自查")
    }

    @Test
    fun trustedContactIsAddedWithThePhoneCheckAndEdited() {
        home()
        openStressScreen()
        tap("可信联系人"); rule.waitForText("建立你的支持网络"); idle() // a save while the first load runs reloads nothing
        tap("添加联系人"); rule.waitForText("姓名")
        rule.onNodeWithText("姓名").performTextInput("小林")
        rule.onNodeWithText("关系").performTextInput("姐姐")
        rule.onNodeWithText("手机号").performTextInput("12345")
        rule.onNodeWithText("请输入中国大陆 11 位手机号").assertExists()
        // A five-digit number shows the hint and keeps save disabled.
        rule.onNodeWithText("保存").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("12345").performTextClearance()
        // Spaces, dashes and the +86 prefix are accepted, and the stored phone is the bare 11
        // digits.
        rule.onNodeWithText("手机号").performTextInput("+86 138-0013-8000")
        rule.waitForText("手机号有效")
        tap("保存")
        rule.waitForText("小林 · 姐姐"); idle()
        rule.onNodeWithText("138****8000").assertExists()
        // This label appears because the contact has no emergency alert enabled.
        rule.onNodeWithText("仅保存联系方式").assertExists()

        // The phone needs messaging support and the SEND_SMS permission before the SMS alert
        // toggle can pass its service check.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.SEND_SMS)
        tap("编辑"); rule.waitForText("编辑联系人")
        rule.onNodeWithText("姐姐").performTextClearance()
        rule.onNodeWithText("关系").performTextInput("朋友")
        (0..2).forEach { rule.onAllNodes(isToggleable())[it].performScrollTo().performClick() } // the SMS alert, once the service check passed
        tap("保存")
        rule.waitForText("小林 · 朋友")
        val people = runBlocking { SupportApiClient().people(device) }
        assertEquals(listOf(Triple("13800138000", "朋友", true)), people.map { Triple(it.phone, it.relationship, it.emergencyEnabled) })
    }

    @Test
    fun supportCircleFromProfileShowsSafetyReminderSettingsAndNotices() {
        home()
        runBlocking {
            // The contact and a self-check with a safety concern are set up through the API, which
            // leaves one notice record to show.
            api.saveSupportPerson(device, 0, "小林", "姐姐", "13800138000", "family", listOf("深夜"), false, false)
            api.request("self_check", device, JSONObject().put("sleep_or_routine", 0).put("daily_function", 0)
                .put("has_reliable_support", 0).put("safety_concern", true))
        }
        rule.onNodeWithText("我的").performClick()
        tap("支持圈")
        rule.waitForText("小林 · 姐姐"); rule.waitForText("查看最近 1 条记录"); idle()

        tap("自动安全提醒"); rule.waitForText("保存设置")
        tap("保存设置")
        rule.waitForText("未开启 · 查看规则")
        // Saving the settings after the toggle tap must store auto_notify as false.
        assertEquals(false, runBlocking { api.request("today", device) }.getJSONObject("preferences").getBoolean("auto_notify"))

        tap("通知记录"); rule.waitForText("已取消")
        // The notice text is hidden until expanded, and collapsing it removes the text again.
        tap("Tap to view message")
        rule.waitForText("小林：灵魂，有朋自远方来，你的好友可能需要你的帮助")
        tap("Tap to hide message")
        rule.onAllNodesWithText("小林：灵魂，有朋自远方来，你的好友可能需要你的帮助").assertCountEquals(0)
        back(); back()
        rule.waitForText("管理可信联系人")
    }

    @Test
    fun clientMapsServerErrorsAndMissingScores() {
        val id = connectDevice()
        // A seven-digit phone is refused, and the server's error text comes back as an
        // IllegalStateException message.
        val refused = assertThrows(IllegalStateException::class.java) {
            runBlocking { api.saveSupportPerson(id, 0, "小林", "姐姐", "1380013", "family", emptyList(), false, false) }
        }
        assertEquals("姓名或手机号无效", refused.message)
        val screen = runBlocking { api.fetchScreen(id, 30) }.getOrThrow()
        // No check-in yet, so today's score reads as null, and a 30-day request returns 30 chart
        // points.
        assertNull(screen.getJSONObject("today").nullableScore("score"))
        assertEquals(30, screen.getJSONObject("week").getJSONArray("points").length())
        assertNull(JSONObject().nullableScore("score"))
        // Zero is a real score and must not be read as missing.
        assertEquals(0, JSONObject().put("score", 0).nullableScore("score"))
    }

    @Test
    fun phoneMaskNoticeTimeAndSmsReceiptRules() {
        // The mask keeps the first three and last four digits; a number too short gets a prompt
        // instead.
        assertEquals("138****5678", maskContactPhone("13812345678"))
        assertEquals("请补充手机号", maskContactPhone("1381234"))
        // A time without an offset is read as UTC, and a +08:00 time converts to the same instant.
        // Unparseable text comes back plain, with a space in place of the T.
        assertEquals(noticeTime("2024-03-05T08:09:00Z"), noticeTime("2024-03-05T08:09:00"))
        assertEquals(noticeTime("2024-03-05T08:09:00Z"), noticeTime("2024-03-05T16:09:00+08:00"))
        assertEquals("2024-03-05 08:09:00", noticeTime("2024-03-05T08:09:00 bad"))
        // Zero parts gives unknown. All parts delivered gives delivered even with a failed send
        // flag, and a failure with parts still undelivered gives failed.
        assertEquals("phone_unknown", SmsReceiptState.status(0, emptyMap(), emptySet()))
        assertEquals("phone_delivered", SmsReceiptState.status(2, mapOf(0 to false), setOf(0, 1)))
        assertEquals("phone_failed", SmsReceiptState.status(2, mapOf(0 to true, 1 to false), setOf(0)))
        // All parts sent with none delivered gives sent, while results missing for some parts
        // leave it sending.
        assertEquals("phone_sent", SmsReceiptState.status(2, mapOf(0 to true, 1 to true), emptySet()))
        assertEquals("phone_sending", SmsReceiptState.status(2, mapOf(0 to true), emptySet()))
    }
}
