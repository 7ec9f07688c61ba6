/*
 * Declares the Retrofit API for the app's server: images, categories, likes, follows, comments,
 * top rankings, profile updates and app data. Each method maps to a path relative to the Retrofit
 * base URL and returns a Call, which the caller runs with execute or enqueue. Most parameters
 * travel as query strings, even on POST requests; only the two multipart methods send a request
 * body.
 */
package com.evdalio.pixelart.colorbynumber.host;

import com.evdalio.pixelart.colorbynumber.model.AppResponse;
import com.evdalio.pixelart.colorbynumber.model.CategoryResponse;
import com.evdalio.pixelart.colorbynumber.model.CommentResponse;
import com.evdalio.pixelart.colorbynumber.model.DataResponse;
import com.evdalio.pixelart.colorbynumber.model.ImageDownloadRespone;
import com.evdalio.pixelart.colorbynumber.model.ImageReponse;
import com.evdalio.pixelart.colorbynumber.model.TopUserResponse;
import com.evdalio.pixelart.colorbynumber.model.UserFollowResponse;
import com.evdalio.pixelart.colorbynumber.model.UserRespone;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface Service {

    @GET("getImageUserLike")
    Call<UserRespone> getImageUserLike(@Query("user_id") String user_id);

    /**
     * The POST carries no body; the token, key and user id all go in the URL query.
     */
    @POST("saveDeviceToken")
    Call<ResponseBody> saveDeviceToken(@Query("device_token") String device_token, @Query("server_key") String server_key, @Query("user_id") String user_id);

    @GET("getUserFollow")
    Call<UserFollowResponse> getUserFollow(@Query("user_id") String user_id);

    @GET("getCategories")
    Call<CategoryResponse> getCategories();

    @GET("getImagesFollow")
    Call<ImageReponse> getImagesFollow(@Query("user_id") String user_id);

    @GET("getImageUserUpload")
    Call<UserRespone> getUserImage(@Query("user_id") String user_id);

    /**
     * The follower's id is user_follow_id and the followed user's id is user_followed_id, both
     * sent as query parameters.
     */
    @POST("follow_user")
    Call<ResponseBody> followUser(@Query("user_follow_id") String user_follow_id, @Query("user_followed_id") String user_followed_id);

    @GET("getImageNewServer")
    Call<ImageReponse> getAllImage();

    @GET("search")
    Call<ImageReponse> searchImage(@Query("search") String search);

    @GET("getImageByTag")
    Call<ImageReponse> getImageByTag(@Query("tag") String tag);

    @GET("getTopImage")
    Call<ImageReponse> getTopImage();

    /**
     * Sends only the file name and metadata as query parameters; the image bytes are not part of
     * this request.
     */
    @POST("upload_image_s3")
    Call<ResponseBody> postImageS4(@Query("filename") String filename, @Query("user_id") String user_id, @Query("username") String username, @Query("tag") String tag);

    /**
     * Multipart body: the file part carries its own name and content type, and category is sent as
     * a separate text part.
     */
    @Multipart
    @POST("postImageDownload")
    Call<ResponseBody> postImageDownload(@Part MultipartBody.Part file, @Part("category") RequestBody category);

    /**
     * Like postImageDownload, the user id travels as a RequestBody part next to the file, not as a
     * query parameter.
     */
    @Multipart
    @POST("update_profile")
    Call<ResponseBody> updateProfile(@Part MultipartBody.Part file, @Part("user_id") RequestBody userId);

    @POST("like_image")
    Call<ResponseBody> likeImage(@Query("user_id") String userId, @Query("image_id") Integer imageId);

    @POST("deleteImageLikeOwner")
    Call<ResponseBody> deleteImageLikeOwner(@Query("image_id") Integer imageId);

    /**
     * A comment's text goes in the query string, so Retrofit URL-encodes it and its length is
     * bounded by URL limits.
     */
    @POST("post_comment")
    Call<ResponseBody> postComment(@Query("username") String username,@Query("user_id") String userId,@Query("image_id") Integer imageId, @Query("comment") String comment);

    /**
     * Unlike likeImage and postComment, the image id here is a String.
     */
    @GET("getCommentByImage")
    Call<CommentResponse> getCommentByImage(@Query("image_id") String image_id);

    /**
     * All friends travel in one list_friends string; the caller decides how it is joined.
     */
    @GET("getImageFriend")
    Call<ImageReponse> getImageFriend(@Query("list_friends") String list_friends);

    /**
     * categoryId is a primitive int, so this parameter is always sent.
     */
    @GET("getImageFromCategory")
    Call<ImageDownloadRespone> getImageFromCategory(@Query("category_id") int categoryId);

    @GET("getTopImageDay")
    Call<ImageReponse> getTopImageDay();

    @GET("getTopImageWeek")
    Call<ImageReponse> getTopImageWeek();

    @GET("getTopImageMonth")
    Call<ImageReponse> getTopImageMonth();

    @GET("getImageLikeOwner")
    Call<ImageReponse> getImageLikeOwner();

    @GET("getTopUser")
    Call<TopUserResponse> getTopUser();

    @GET("data_app")
    Call<DataResponse> getDataApp();

    @GET("ads_json")
    Call<AppResponse> getAppResponse();

}
