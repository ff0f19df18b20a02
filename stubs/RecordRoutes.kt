// Stand-in for the app's cloud server: the record routes (filled by the area's code).
package stubs

fun StubServer.installRecord() {
}
