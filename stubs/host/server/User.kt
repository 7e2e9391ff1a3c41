// Stand-in for the user server (part of the server stand-in for servers that can't be had here): deletes the
// signed-in user's account of an app.
package host.server

object User : StandInServer.Handler {
    override fun handle(request: StandInServer.Request): StandInServer.Response? {
        if (request.method != "DELETE" || !request.path.startsWith("/v1/app-users/")) return null
        val account = Accounts.userOf(request.bearer) ?: return StandInServer.json(401, mapOf("error" to "not signed in"))
        if (account.appBundleId != request.path.removePrefix("/v1/app-users/")) {
            return StandInServer.json(404, mapOf("error" to "no account of this app"))
        }
        Accounts.remove(account.organizationUserId)
        return StandInServer.Response(200, "")
    }
}
