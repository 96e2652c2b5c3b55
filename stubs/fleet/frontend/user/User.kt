// Stand-in for the host's current user: the account running the host.
package fleet.frontend.user

fun currentUser(): Any? = System.getProperty("user.name")
