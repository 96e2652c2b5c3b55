// Stand-in for the host's auth helper (constructed by the SSH executor; it keeps nothing).
package fleet.frontend.auth

class AuthHelper
