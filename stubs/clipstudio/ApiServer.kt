// Stand-in for the app's API server (https://www.clipstudio.example/api/) and Instagram's OAuth and profile endpoints.
package clipstudio

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.fenvavo.models.ChargesRequest
import net.fenvavo.models.CommonResponse
import net.fenvavo.models.DeleteRequest
import net.fenvavo.models.FeatureRequest
import net.fenvavo.models.InstaAccessResponse
import net.fenvavo.models.InstaAccessTokenResponse
import net.fenvavo.models.InstaResponse
import net.fenvavo.models.MessageBase
import net.fenvavo.models.Post
import net.fenvavo.models.PostRequest
import net.fenvavo.models.PostResponse
import net.fenvavo.models.ReferRequest
import net.fenvavo.models.RegisterRequest
import net.fenvavo.models.Storage
import net.fenvavo.models.Subscription
import net.fenvavo.models.SubscriptionResponse
import net.fenvavo.models.User
import net.fenvavo.util.BillingPeriod
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.Date
import java.util.UUID

/** In-memory API server; each user is the one the Firebase ID token in the `token` request header names. Its collections may be read (or seeded) by tests. */
class ApiServer private constructor(private val server: HttpServer) {
    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"

    val users = LinkedHashMap<String, User>()                    // uid -> user, createdDateTime = registration time
    val posts = LinkedHashMap<String, MutableList<Post>>()       // uid -> live posts, in the order added
    val deletedPosts = LinkedHashMap<String, MutableList<Post>>() // uid -> deleted posts
    val feedback = LinkedHashMap<String, MutableList<FeatureRequest>>()
    val referrals = LinkedHashMap<String, String>()              // uid -> referredBy
    val subscriptions = LinkedHashMap<String, Subscription>()    // uid -> plan bought

    private val instaProfiles = LinkedHashMap<String, InstaResponse>() // Instagram user id -> profile
    private val instaCodes = LinkedHashMap<String, String>()           // authorization code -> Instagram user id
    private val instaTokens = LinkedHashMap<String, String>()          // access token -> Instagram user id
    private val gson = Gson()

    private class ApiError(val status: Int, message: String) : Exception(message)

    init {
        server.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        server.start()
    }

    /** Instagram's authorization step (the login page): gives a one-time code for this Instagram user. */
    @Synchronized
    fun instagramCode(id: String, username: String): String {
        instaProfiles[id] = InstaResponse(id, username)
        return UUID.randomUUID().toString().also { instaCodes[it] = id }
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        var status = 200
        val body = try {
            route(exchange)
        } catch (e: Refused) {
            gson.toJson(fail(e.message!!))
        } catch (e: ApiError) {
            status = e.status
            gson.toJson(mapOf("error_type" to "OAuthException", "code" to e.status, "error_message" to e.message))
        } catch (e: RuntimeException) {
            status = 400
            gson.toJson(CommonResponse().apply { message = e.message ?: e.toString() })
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): String {
        val path = exchange.requestURI.path.trim('/')
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val uid = exchange.requestHeaders.getFirst("token")?.let { FirebaseAuth.getInstance().verifyIdToken(it) }
        if (path == "me" && exchange.requestMethod == "GET") return gson.toJson(instaProfile(params(exchange.requestURI.rawQuery)))
        if (exchange.requestMethod != "POST") throw ApiError(405, "Method not allowed")
        val response: Any = when (path) {
            "user/register", "user/firebaseRegister", "user/referalRegister" ->
                register(uid ?: body<RegisterRequest>(text).userId, body(text))
            "user/instaAccess" -> instaAccess(body(text))
            "user/listScreenCast" -> page(posts.getOrPut(user(uid)) { ArrayList() }, body(text))
            "user/listDeletedScreenCast" -> page(deletedPosts.getOrPut(user(uid)) { ArrayList() }, body(text))
            "post/add" -> addPost(user(uid), body(text))
            "post/delete" -> movePost(user(uid), body<DeleteRequest>(text).postId, posts, deletedPosts)
            "post/restore" -> movePost(user(uid), body<DeleteRequest>(text).postId, deletedPosts, posts)
            "feedback/add" -> sendFeedback(user(uid), body(text))
            "user/referral" -> refer(user(uid), body(text))
            "subscription/createCharges" -> createCharges(user(uid), body(text))
            "subscription/fetch" -> fetchSubscription(user(uid))
            "oauth/access_token" -> exchangeCode(params(text))
            else -> throw ApiError(404, "Unknown path /$path")
        }
        return gson.toJson(response)
    }

    private inline fun <reified T> body(text: String): T =
        gson.fromJson(text.ifBlank { "{}" }, T::class.java) ?: throw IllegalArgumentException("Missing body")

    private fun params(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    private fun fail(message: String) = CommonResponse().apply { this.message = message }

    private fun ok(message: String) = CommonResponse().apply { success = true; this.message = message }

    /** The registered user of the `token` header; otherwise the request is refused with success=false. */
    private fun user(uid: String?): String = when {
        uid.isNullOrBlank() -> throw Refused("Missing token")
        uid !in users -> throw Refused("Unknown user")
        else -> uid
    }

    private class Refused(message: String) : RuntimeException(message)

    private fun register(uid: String?, request: RegisterRequest): Any {
        if (uid.isNullOrBlank()) return MessageBase().apply { message = "Missing user id" }
        val known = uid in users
        if (!known) users[uid] = User(_id = uid, name = request.name, email = request.email,
                displayName = request.userName, createdDateTime = Date())
        return MessageBase().apply { success = true; message = if (known) "Already registered" else "Registered" }
    }

    private fun instaAccess(request: RegisterRequest): Any {
        val id = request.userId
        if (id == null || id !in instaProfiles) return InstaAccessResponse(null).apply { message = "Unknown Instagram user" }
        val uid = "instagram_$id"
        register(uid, request)
        return InstaAccessResponse(uid).apply { success = true }
    }

    private fun page(list: List<Post>, request: PostRequest): PostResponse {
        val from = (request.from ?: 0).coerceAtLeast(0)
        val newestFirst = list.asReversed().sortedByDescending { it.createdDateTime }
        return PostResponse().apply {
            success = true
            data = newestFirst.drop(from).take((request.size ?: 0).coerceAtLeast(0))
            count = list.size.toString()
        }
    }

    private fun addPost(uid: String, post: Post): CommonResponse {
        if (post.fileName.isNullOrBlank()) return fail("Missing file name")
        post._id = UUID.randomUUID().toString()
        post.userId = uid
        post.user = users[uid]
        if (post.createdDateTime == null) post.createdDateTime = Date()
        posts.getOrPut(uid) { ArrayList() }.add(post)
        return ok("Post added").apply { data = post }
    }

    private fun movePost(uid: String, postId: String?, from: MutableMap<String, MutableList<Post>>,
                         to: MutableMap<String, MutableList<Post>>): CommonResponse {
        val post = from[uid]?.firstOrNull { it._id == postId } ?: return fail("Post not found")
        from[uid]!!.remove(post)
        to.getOrPut(uid) { ArrayList() }.add(post)
        return ok(if (to === deletedPosts) "Post deleted" else "Post restored")
    }

    private fun sendFeedback(uid: String, request: FeatureRequest): CommonResponse {
        if (request.description.isNullOrBlank()) return fail("Missing description")
        feedback.getOrPut(uid) { ArrayList() }.add(request)
        return ok("Feedback sent")
    }

    private fun refer(uid: String, request: ReferRequest): CommonResponse {
        val referredBy = request.referredBy
        if (referredBy.isNullOrBlank() || referredBy == uid) return fail("Invalid referral")
        if (uid in referrals) return fail("Already referred")
        referrals[uid] = referredBy
        return ok("Referral saved")
    }

    private fun createCharges(uid: String, request: ChargesRequest): CommonResponse {
        if (request.stripeToken.isNullOrBlank()) return fail("Missing payment token")
        val type = request.type ?: return fail("Missing plan")
        val recurring = request.recurring ?: BillingPeriod.MONTHLY
        val expiry = Calendar.getInstance().apply { add(if (recurring == BillingPeriod.YEARLY) Calendar.YEAR else Calendar.MONTH, 1) }
        subscriptions[uid] = Subscription(type, expiry.time, true, recurring)
        return ok("Subscribed")
    }

    private fun fetchSubscription(uid: String) = SubscriptionResponse(Storage(users[uid]!!.createdDateTime)).apply {
        success = true
        data = subscriptions[uid]?.let { it.copy(isActive = it.expiry?.after(Date()) == true) }
    }

    private fun exchangeCode(form: Map<String, String>): InstaAccessTokenResponse {
        // Unlike Instagram's real token endpoint, which checks that app_id and app_secret belong
        // to a registered app, this stub accepts any non-blank pair.
        if (form["app_id"].isNullOrBlank() || form["app_secret"].isNullOrBlank()) throw ApiError(400, "Invalid client")
        if (form["grant_type"] != "authorization_code") throw ApiError(400, "Unsupported grant_type")
        // Any non-blank redirect_uri passes here, whereas under OAuth 2.0 the real endpoint
        // requires it to match the one given with the authorization request.
        if (form["redirect_uri"].isNullOrBlank()) throw ApiError(400, "Missing redirect_uri")
        val id = instaCodes.remove(form["code"]) ?: throw ApiError(400, "Invalid authorization code")
        val token = UUID.randomUUID().toString().also { instaTokens[it] = id }
        return InstaAccessTokenResponse(id, token)
    }

    private fun instaProfile(query: Map<String, String>): Map<String, String?> {
        val profile = instaProfiles[instaTokens[query["access_token"]]] ?: throw ApiError(400, "Invalid access token")
        val fields = query["fields"].orEmpty().split(',').map { it.trim() }
        return linkedMapOf("id" to profile.id).apply { if ("username" in fields) put("username", profile.username) }
    }

    companion object {
        /** Starts a server on the loopback address; port 0 picks a free port. */
        fun start(port: Int = 0): ApiServer =
            ApiServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))
    }
}

fun main(args: Array<String>) {
    val server = ApiServer.start(args.firstOrNull()?.toInt() ?: 0)
    println(server.baseUrl)
}
