package net.fenvavo.api;

import i.y.m;
import i.y.r;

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
    @m("user/listDeletedScreenCast")
    i.b_2<PostResponse> listDeletedPosts(@i.y.a_2 final PostRequest request);
    
    @m("post/restore")
    i.b_2<CommonResponse> restorePost(@i.y.a_2 final DeleteRequest request);
    
    @m("user/referral")
    i.b_2<CommonResponse> referFriend(@i.y.a_2 final ReferRequest request);
    
    @m("post/add")
    i.b_2<CommonResponse> addPost(@i.y.a_2 final Post post);
    
    @m("user/listScreenCast")
    i.b_2<PostResponse> listPosts(@i.y.a_2 final PostRequest request);
    
    @m("oauth/access_token")
    @i.y.e_2
    i.b_2<InstaAccessTokenResponse> exchangeInstaCode(@i.y.c_2("app_id") final String appId, @i.y.c_2("app_secret") final String appSecret, @i.y.c_2("grant_type") final String grantType, @i.y.c_2("redirect_uri") final String redirectUri, @i.y.c_2("code") final String code);
    
    @m("user/referalRegister")
    i.b_2<MessageBase> referRegister(@i.y.a_2 final RegisterRequest request);
    
    @m("user/firebaseRegister")
    i.b_2<MessageBase> registerFirebase(@i.y.a_2 final RegisterRequest request);
    
    @m("subscription/fetch")
    i.b_2<SubscriptionResponse> getSubscription();
    
    @m("user/instaAccess")
    i.b_2<InstaAccessResponse> getInstaAccess(@i.y.a_2 final RegisterRequest request);
    
    @i.y.f_2("me/")
    i.b_2<InstaResponse> getInstaProfile(@r("fields") final String fields, @r("access_token") final String accessToken);
    
    @m("user/register")
    i.b_2<MessageBase> registerUser(@i.y.a_2 final RegisterRequest request);
    
    @m("subscription/createCharges")
    i.b_2<CommonResponse> createCharges(@i.y.a_2 final ChargesRequest request);
    
    @m("feedback/add")
    i.b_2<CommonResponse> sendFeedback(@i.y.a_2 final FeatureRequest request);
    
    @m("post/delete")
    i.b_2<CommonResponse> deletePost(@i.y.a_2 final DeleteRequest request);
}
