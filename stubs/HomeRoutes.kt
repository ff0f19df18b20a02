// Stand-in for the app's cloud server: the home routes (filled by the area's code).
package stubs

fun StubServer.installHome() {
}
