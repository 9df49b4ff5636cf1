// Stands in for the app's backend server (not available here): command-line start of the replacement.
package server

/** `main PORT [DATA_DIR]`: starts BackendServer on 127.0.0.1 and prints its base URL. */
fun main(args: Array<String>) = BackendServer.main(args)
