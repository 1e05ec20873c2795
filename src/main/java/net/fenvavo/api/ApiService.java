/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and Retrofit builds the
 * implementation at runtime. Most methods POST a request model as the body, which the Retrofit
 * instance's converter serializes, and parse the reply into a response model. One method
 * form-encodes its fields and one sends a GET with query parameters. Each method returns a Call
 * that does nothing until it is executed or enqueued, for example with a ResponseHandler as the
 * callback. Paths are relative, so they resolve against the base URL of the Retrofit instance that
 * creates the service.
 */
package net.fenvavo.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import net.fenvavo.models.ChargesRequest;
import net.fenvavo.models.CommonResponse;
import net.fenvavo.models.DeleteRequest;
import net.fenvavo.models.FeatureRequest;
import net.fenvavo.models.InstaAccessResponse;
import net.fenvavo.models.InstaAccessTokenResponse;
import net.fenvavo.models.InstaResponse;
import net.fenvavo.models.MessageBase;
import net.fenvavo.models.Post;
import net.fenvavo.models.PostRequest;
import net.fenvavo.models.PostResponse;
import net.fenvavo.models.ReferRequest;
import net.fenvavo.models.RegisterRequest;
import net.fenvavo.models.SubscriptionResponse;

public interface ApiService {
    /**
     * listPosts and listDeletedPosts share the PostRequest body and the PostResponse reply, so
     * paging or filter fields apply to both lists.
     */
    @POST("user/listDeletedScreenCast")
    Call<PostResponse> listDeletedPosts(@Body final PostRequest request);
    
    /**
     * restorePost and deletePost take the same DeleteRequest, so one request object can undo the
     * other.
     */
    @POST("post/restore")
    Call<CommonResponse> restorePost(@Body final DeleteRequest request);
    
    @POST("user/referral")
    Call<CommonResponse> referFriend(@Body final ReferRequest request);
    
    @POST("post/add")
    Call<CommonResponse> addPost(@Body final Post post);
    
    @POST("user/listScreenCast")
    Call<PostResponse> listPosts(@Body final PostRequest request);
    
    @POST("oauth/access_token")
    @FormUrlEncoded
    Call<InstaAccessTokenResponse> exchangeInstaCode(@Field("app_id") final String appId, @Field("app_secret") final String appSecret, @Field("grant_type") final String grantType, @Field("redirect_uri") final String redirectUri, @Field("code") final String code);
    
    /**
     * referRegister, registerFirebase, getInstaAccess and registerUser all send a RegisterRequest,
     * and their replies differ only in the response type.
     */
    @POST("user/referalRegister")
    Call<MessageBase> referRegister(@Body final RegisterRequest request);
    
    @POST("user/firebaseRegister")
    Call<MessageBase> registerFirebase(@Body final RegisterRequest request);
    
    /**
     * Sends a POST with no body, so the reply depends only on the path and any headers the client
     * adds.
     */
    @POST("subscription/fetch")
    Call<SubscriptionResponse> getSubscription();
    
    @POST("user/instaAccess")
    Call<InstaAccessResponse> getInstaAccess(@Body final RegisterRequest request);
    
    /**
     * Both parameters are appended to the query string, which gives a request like
     * me/?fields=...&access_token=....
     */
    @GET("me/")
    Call<InstaResponse> getInstaProfile(@Query("fields") final String fields, @Query("access_token") final String accessToken);
    
    @POST("user/register")
    Call<MessageBase> registerUser(@Body final RegisterRequest request);
    
    @POST("subscription/createCharges")
    Call<CommonResponse> createCharges(@Body final ChargesRequest request);
    
    @POST("feedback/add")
    Call<CommonResponse> sendFeedback(@Body final FeatureRequest request);
    
    @POST("post/delete")
    Call<CommonResponse> deletePost(@Body final DeleteRequest request);
}
