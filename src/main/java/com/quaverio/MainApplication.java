/*
 * Registers the app's native modules with React Native and prepares the object storage client that
 * uploads use. getUserIdforSQL reads the user id that the JavaScript side saved in AsyncStorage.
 * getToken posts that id to the server and builds an OSSClient from the temporary credentials it
 * returns. The client and its credential provider are kept in fields that getOss and
 * getOSSCredentialProvider hand out. Both stay null until a token response has been handled, so
 * getToken must have finished before either getter returns anything.
 */
package com.quaverio;

import android.database.Cursor;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.logger.Logger;
import com.quaverio.circle.video.videoforrn.VideoPlayerManager;
import com.quaverio.calendar.ShowAndroidCalendarModule;
import com.quaverio.circle.RichTextAndLittleVideoManager;
import com.quaverio.dialog.DialogModule;
import com.quaverio.share.ShareModule;
import com.quaverio.photopicker.TopicPostModule;
import com.quaverio.photoactivity.PhotoShowModule;
import com.reactnativenavigation.NavigationApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class MainApplication extends NavigationApplication {
    /**
     * Region endpoint that every OSSClient built in getToken points at.
     */
    private static final String endpoint = "http://oss-cn-hangzhou.aliyuncs.com";
    /**
     * Written on the OkHttp callback thread and replaced on each successful token response, so
     * callers may receive a newer client later.
     */
    private OSSClient oss;
    private OSSCredentialProvider credentialProvider;

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        // One anonymous package holds every module, and each call builds new module instances
        // bound to the given context.
        return Arrays.<ReactPackage>asList(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                return Arrays.<NativeModule>asList(
                        new DialogModule(reactContext),
                        new ShareModule(reactContext),
                        new VideoPlayerManager(reactContext),
                        new ShowAndroidCalendarModule(reactContext),
                        new TopicPostModule(reactContext),
                        new RichTextAndLittleVideoManager(reactContext),
                        new PhotoShowModule(reactContext));
            }
        });
    }

    /**
     * 从 RN 的 AsyncStorage 数据库读取 userId
     */
    public String getUserIdforSQL() {
        // Stays null when the key has no row, so callers must handle a missing login.
        String userId = null;
        // Reads the key-value table that AsyncStorage uses, selecting only the value column of the
        // row whose key is "userId".
        Cursor c = ReactDatabaseSupplier.getInstance(this).get().query("catalystLocalStorage",
                new String[]{"value"}, "key = ?", new String[]{"userId"}, null, null, null);
        // An empty cursor makes moveToFirst return false, so the null from above is returned.
        if (c.moveToFirst()) {
            userId = c.getString(0);
        }
        // Closed once the single value has been read, because the cursor holds a database
        // resource.
        c.close();
        return userId;
    }

    /**
     * 获取 OSS 临时授权，然后创建 OSS 客户端
     */
    public void getToken(int type, String userId) {
        // The request body is a multipart form with a single userId part.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("userId", userId);
        Request request = new Request.Builder()
                .url("http://www.sample-host.example:80/api/v1/common/oss/accessKey.json")
                .post(builder.build())
                .build();
        // The call is queued on the OkHttp client that React Native shares, so getToken returns at
        // once and the callbacks run on a background thread.
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only logged, so oss and credentialProvider keep whatever values they already
                // had, which is null on a first attempt.
                Log.e("获取osskey失败", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body must be JSON with a "dataSet" object. That object carries the three
                // strings read below, and a missing field makes this callback throw before any
                // field is set.
                JsonObject dataSet = new JsonParser().parse(response.body().string())
                        .getAsJsonObject().getAsJsonObject("dataSet");
                // STS credentials are built from the key id, the secret and the security token, in
                // that order.
                credentialProvider = new OSSStsTokenCredentialProvider(dataSet.get("accessKeyId").getAsString(),
                        dataSet.get("accessKeySecret").getAsString(), dataSet.get("securityToken").getAsString());
                // Connect and socket timeouts are 15 × 1000 = 15000 ms each, with at most 5
                // requests at once and 2 retries after an error.
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(15 * 1000);
                conf.setSocketTimeout(15 * 1000);
                conf.setMaxConcurrentRequest(5);
                conf.setMaxErrorRetry(2);
                // A new client replaces any earlier one and uses the credentials that were just
                // built.
                oss = new OSSClient(MainApplication.this, endpoint, credentialProvider, conf);
                Logger.e("OSS 已创建");
            }
        });
    }

    /**
     * Returns null until a token response has been handled.
     */
    public OSSClient getOss() {
        return oss;
    }

    public OSSCredentialProvider getOSSCredentialProvider() {
        return credentialProvider;
    }
}
