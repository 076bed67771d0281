/*
 * Runs one file upload per intent on the IntentService worker thread and reports it through
 * ACTION_UPLOAD local broadcasts. onHandleIntent reads the extras, then either asks the server for
 * ready upload parameters (business type 6 or 17 with an extension) or fetches STS credentials and
 * builds the object key itself. Both paths run a resumable OSS upload that blocks until the task
 * finishes. Afterwards the first path asks the server to verify the object, while the second
 * registers the object URL, polls the file's state and, on failure, asks the server to delete that
 * file record. The cancelled flag, set by fail, succeed or a cancel broadcast, makes later steps
 * stop and suppresses further status broadcasts.
 */
package cn.norvofen.bigcaption.service.upload;

import androidx.annotation.Nullable;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.manager.ServerConfig;
import cn.norvofen.bigcaption.models.FileInfoEntity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.Md5Utils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * 分片上传文件到OSS，
 * 业务类型为6或17且带有文件后缀时，由服务器下发上传参数；其他情况申请STS后上传
 */
public class UploadFileService extends IntentService {
    /**
     * 文件所属的业务类型
     */
    public static final int BUSINESS_TYPE_6 = 6;
    public static final int BUSINESS_TYPE_17 = 17;
    private static final String LOG_TAG = "UploadFileService";
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_FILE_CHUNK_SIZE_MB = "file_chunk_size_MB";
    /**
     * OSS的存放bucket类型
     */
    public static final String EXTRA_FILE_BUCKET = "file_bucket";
    /**
     * 业务类型
     */
    public static final String EXTRA_FILE_BUSINESS_TYPE = "file_business_type";
    /**
     * 订单编号
     */
    public static final String EXTRA_ORDER_ID = "order_id";
    /**
     * 文件的后缀名
     */
    public static final String EXTRA_FILE_EXT = "file_ext";
    /**
     * 开始上传
     */
    public static final int STATUS_STARTED = 1;
    /**
     * 正在处理中
     */
    public static final int STATUS_PROCESSING = 2;
    /**
     * 成功
     */
    public static final int STATUS_COMPLETED = 3;
    /**
     * Default OSS endpoint: the parameter path always uses it, the STS path uses it unless the
     * server sets acc.
     */
    private final String endpoint = "oss-cn-beijing.aliyuncs.com";
    private final String accelerateEndpoint = "oss-accelerate.aliyuncs.com";
    /**
     * Test buckets are chosen when the stored domain type is 0, the matching production buckets
     * otherwise; see resolveBucket.
     */
    private final String videoTestBucket = "example-video-test";
    private final String audioTestBucket = "example-audio-test";
    private final String docsTestBucket = "example-docs-test";
    private final String videoBucket = "example-video";
    private final String audioBucket = "example-audio";
    private final String docsBucket = "example-docs";

    // 视频bucket的对象前缀
    private final String objectPrefix = "app/android/";
    /**
     * bucket类型，视频
     */
    private final int videoBucketType = 1;
    /**
     * bucket类型，音频
     */
    private final int audioBucketType = 2;
    /**
     * bucket类型，文档
     */
    private final int docsBucketType = 3;
    /**
     * Current OSS task; fail and succeed clear it after reporting, while cancel broadcasts and
     * late progress callbacks cancel it if still set.
     */
    private OSSAsyncTask<ResumableUploadResult> uploadTask;



    private UploadReceiver uploadReceiver;
    /**
     * 上传是否已结束（被取消、失败或成功）
     */
    private boolean cancelled;
    /**
     * Business types that get server-issued upload parameters in onHandleIntent, provided an
     * extension is also given.
     */
    private List<Integer> allowedBusinessTypes = Arrays.asList(BUSINESS_TYPE_6, BUSINESS_TYPE_17);
    /**
     * oss的客户端
     */
    private OSS ossClient;
    /**
     * 上传到oss的文件的ID
     */
    private long ossFileId;
    /**
     * 本地的文件路径
     */
    private String filePath;
    /**
     * 每个分片的大小
     */
    private int chunkSizeMB;
    private int businessType;
    /**
     * Defaults to -1 from the intent and is sent to the parameter request only when positive.
     */
    private long orderId;
    /**
     * 存放的bucket信息
     */
    private int bucketType;
    /**
     * Resolved from the bucket type in onHandleIntent and replaced by the server's bucket on the
     * parameter path; null for an unknown bucket type.
     */
    private String bucketName;
    /**
     * Read once in onCreate and mixed into generated object keys.
     */
    private long userId;
    public UploadFileService() {
        super("UploadFileService");
    }

    private void sendStatus(int status) {
        // Once the run is over nothing more is sent, which is why fail must broadcast before it
        // sets cancelled; the receiver pairs this status with a null response text.
        if (cancelled) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(UploadReceiver.ACTION_UPLOAD);
        intent.putExtra(UploadReceiver.EXTRA_UPLOAD_STATUS, status);
        LocalBroadcastManager.getInstance(UploadFileService.this).sendBroadcast(intent);
    }

    private void verifyFile(int fileBusinessType,String bucketName,String objectKey) {
        // Used after a parameter-path upload: posts business type, bucket and key as JSON, and on
        // code 0 reports success with a file info holding only the returned ossFileId, serialized
        // with fastjson. A missing body, a nonzero code, or an I/O or JSON error end in fail.
        Map map = new HashMap();
        map.put("fileBusinessType",fileBusinessType);
        map.put("bucketName",bucketName);
        map.put("objectKey",objectKey);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),new JSONObject(map).toString());
        try {
            Response<ResponseBody> response = NorvoFenApiClient.getInstance()
                    .verifyOSSFile(body)
                    .execute();
            if (response.body() != null) {
                JSONObject obj = new JSONObject(response.body().string());
                int code = obj.optInt("code", -1);
                if (code == 0) {
                    JSONObject data = obj.optJSONObject("data");
                    FileInfoEntity fileInfoEntity = new FileInfoEntity();
                    fileInfoEntity.setId(data.optLong("ossFileId"));
                    succeed(com.alibaba.fastjson.JSON.toJSONString(fileInfoEntity));
                    return;
                }
            }
            fail();
        } catch (IOException|JSONException e) {
            e.printStackTrace();
            fail();
        }
    }
    /**
     * 查询上传的状态
     */
    private void pollUploadState() {
        // If the run was cancelled meanwhile, fail sends no status but still deletes the file
        // record registered by requestOssUrl.
        if (cancelled) {
            fail();
            return;
        }
        try {
            // Waits half a second before each query, so a file in state 1 is checked about twice a
            // second.
            Thread.sleep(500L);
            Response<ResponseBody> response = NorvoFenApiClient.getInstance()
                    .checkUploadState(AppPreferences.getInstance(getApplicationContext()).getUserToken(), ossFileId)
                    .execute();
            if (response.body() != null) {
                JSONObject obj = new JSONObject(response.body().string());
                int code = obj.optInt("code", -1);
                JSONObject data = obj.optJSONObject("data");
                if (code == 0&&data!=null) {
                    int uploadState = data.optInt("uploadState");
                    // State 1 repeats the poll by calling this method again; state 2 with a
                    // fileInfo object succeeds with that JSON; any other answer fails.
                    if(uploadState==1) {
                        //继续轮询
                        pollUploadState();
                        return;
                    } else if(uploadState==2) {
                        JSONObject fileInfoEntity = data.optJSONObject("fileInfo");
                        if(fileInfoEntity!=null) {
                            succeed(fileInfoEntity.toString());
                            return;
                        }
                    }
                }
            }
            fail();
        } catch (IOException|JSONException|InterruptedException e) {
            fail();
            e.printStackTrace();
        }
    }


    /**
     * 初始化oss
     */
    private void initOssClient(STSParams stsParams,String endpoint) {
        // A new client is built for each upload from the temporary key, secret and token.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsParams.getAccessKeyId(), stsParams.getAccessKeySecret(), stsParams.getSecurityToken());
        // 设置了 bigcaption.server 时，OSS 请求发往替身服务器（IP 地址走 path-style URL）
        ossClient = new OSSClient(getApplicationContext(), ServerConfig.localized("https://" + endpoint), credentialProvider);
    }

    /**
     * 上传出错后,发送请求到服务器去删除这个文件
     */
    private void deleteRemoteFile(long ossFileId) {
        // The response is ignored and I/O errors are only printed, so cleanup never changes the
        // reported outcome.
        try {
            NorvoFenApiClient.getInstance()
                    .deleteFile(AppPreferences.getInstance(getApplicationContext()).getUserToken(), ossFileId)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据对应的bucket类型，获取到对应的名称
     *
     * @param bucketType 配置类bucket类型
     * @return bucket名
     */
    private String resolveBucket(int bucketType) {
        // Example: bucket type 2 with domain type 1 gives the production audio bucket. Any other
        // bucket type returns null, which stops the STS path in onHandleIntent.
        boolean isTest = AppPreferences.getInstance(this).getDomainType() == 0;
        switch (bucketType) {
            case videoBucketType://视频
                return isTest ? videoTestBucket : videoBucket;
            case audioBucketType://音频
                return isTest ? audioTestBucket : audioBucket;
            case docsBucketType://文档
                return isTest ? docsTestBucket : docsBucket;
            default:
                return null;
        }
    }

    /**
     * 获取当前日期字符串
     *
     * @return 日期eg[20200423]
     */
    private String getDateFolder() {
        // SimpleDateFormat uses the device's default time zone, so the folder follows the local
        // date.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(System.currentTimeMillis()));
    }
    /**
     * 从服务器获取OSS的上传参数
     */
    private void requestOssParams(String fileExt) {
        try {
            // Sends business type and extension, plus the order id when positive.
            Map map = new HashMap();
            map.put("fileBusinessType",businessType);
            map.put("ext",fileExt);
            if(orderId>0) {
                map.put("orderId",orderId);
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new JSONObject(map).toString());
            Response<ResponseBody> response = NorvoFenApiClient.getInstance()
                    .getOSSParams(requestBody)
                    .execute();
            //判断相应的回执信息
            if (response.body() != null) {
                JSONObject obj = new JSONObject(response.body().string());
                int code = obj.optInt("code", -1);
                JSONObject data = obj.optJSONObject("data");
                if (code == 0&&data!=null) {
                    Gson gson = new Gson();
                    OSSParams ossParams = gson.fromJson(data.toString(),OSSParams.class);
                    // Only parameters passing isAvailable are used; the server then supplies
                    // bucket and object key, and the upload gets a null URL so success goes to
                    // verifyFile instead of URL registration.
                    if(!ossParams.isAvailable()) {
                        //如果ossParams不可靠
                        fail();
                        return;
                    }
                    STSParams stsParams = ossParams.getStsParams();
                    bucketName = ossParams.getBucketName();
                    sendStatus(STATUS_STARTED);
                    //直接上传
                    startUpload(stsParams,endpoint,ossParams.getObjectKey(),null);
                    return;
                }
            }
            //请求失败
            fail();
        } catch (IOException|JSONException e) {
            e.printStackTrace();
            fail();
        }
    }
    /**
     * 从服务器获取sts，准备开始上传
     */
    private void requestSts() {
        try {
            Response<ResponseBody> response = NorvoFenApiClient.getInstance()
                    .getSts(AppPreferences.getInstance(getApplicationContext()).getUserToken())
                    .execute();
            //判断相应的回执信息
            if (response.body() != null) {
                JSONObject obj = new JSONObject(response.body().string());
                JSONObject data = obj.optJSONObject("data");

                // Unlike the parameter path, a missing data object fails before the code is
                // checked.
                if(data==null) {
                    fail();
                    return;
                }
                // acc true switches the upload to the accelerate endpoint.
                boolean acc = data.optBoolean("acc");
                JSONObject stsParamsJson = data.optJSONObject("stsParams");
                int code = obj.optInt("code", -1);
                if (code == 0&&stsParamsJson!=null) {
                    Gson gson = new Gson();
                    STSParams stsParams = gson.fromJson(stsParamsJson.toString(),STSParams.class);
                    // Any of the three credential parts missing fails the run before STARTED is
                    // sent.
                    if(stsParams.getAccessKeyId()==null||stsParams.getAccessKeySecret()==null||stsParams.getSecurityToken()==null) {
                        //如果stsParams不可靠
                        fail();
                        return;
                    }
                    sendStatus(STATUS_STARTED);
                    //开启传输
                    uploadWithGeneratedKey(stsParams,acc?accelerateEndpoint:endpoint);
                    return;
                }
            }
            fail();
        } catch (IOException|JSONException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * 广播发送给dialog当前的上传任务执行状态
     *
     * @param uploadRequest 上传请求
     * @param currentSize   当前上传到的位置
     * @param totalSize     上传的文件有多大
     */
    private void onProgress(ResumableUploadRequest uploadRequest, long currentSize, long totalSize) {
        // Callbacks arriving after the run ended cancel the task instead of reporting.
        if (cancelled) {
            if (uploadTask != null) {
                uploadTask.cancel();
            }
            return;
        }
        Intent intent = new Intent();
        intent.setAction(UploadReceiver.ACTION_UPLOAD);
        // The percent is computed in long before the int cast: 30 of 120 bytes gives 3000 / 120 =
        // 25.
        intent.putExtra(UploadReceiver.EXTRA_UPLOAD_PROCESS, (int) (currentSize * 100 / totalSize));
        LocalBroadcastManager.getInstance(UploadFileService.this).sendBroadcast(intent);
    }
    /**
     * 将OSS的Url上传到BluePulseApi以生成ossFile
     */
    private void requestOssUrl(String ossUrl) {
        if (cancelled) {
            fail();
            return;
        }
        // Describes the local file by MD5, name, length and the text after its last dot, together
        // with the OSS URL, so the server can create a file record.
        File file = new File(filePath);
        Map map = new HashMap();
        map.put("md5",Md5Utils.fileMd5(file));
        map.put("fileName",file.getName());
        map.put("length",file.length());
        map.put("ext", StringUtils.substringAfterLast(file.getName(),"."));
        map.put("remotePath",ossUrl);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),new JSONObject(map).toString());
        try {
            Response<ResponseBody> response = NorvoFenApiClient.getInstance()
                    .postOSSUrl(AppPreferences.getInstance(getApplicationContext()).getUserToken(), body)
                    .execute();
            if (response.body() != null) {
                JSONObject obj = new JSONObject(response.body().string());
                int code = obj.optInt("code", -1);
                JSONObject data = obj.optJSONObject("data");
                if (code == 0&&data!=null) {
                    // A fileId of 0 or more is kept, so any later failure deletes that record; -1
                    // or a missing id fails.
                    ossFileId = data.optLong("fileId",-1);
                    if(ossFileId>=0) {
                        pollUploadState();
                        return;
                    }
                }
            }
            fail();
        } catch (IOException|JSONException e) {
            fail();
            e.printStackTrace();
        }
    }
    /**
     * 上传本地文件,并提供属性生成oss对象名称
     *
     * @param stsParams     STS 鉴权参数
     */
    private void uploadWithGeneratedKey(STSParams stsParams,String endpoint) {
        File file = new File(filePath);
        // Hashes user id, a random UUID and the current time, so keys differ between uploads even
        // of the same file.
        String md5 = Md5Utils.md5Hex(userId + "-" + UUID.randomUUID() + "-" + System.currentTimeMillis());
        // For clip.mp4 the key is the date folder, a slash, the hash, then .mp4; a name without a
        // dot gets an empty extension and the key ends in a dot.
        String objectKey = getDateFolder() + "/" + md5 + "." + StringUtils.substringAfterLast(file.getName(), ".");
        if (bucketType == videoBucketType) {//视频bucket增加固定前缀
            objectKey = objectPrefix + objectKey;
        }
        // The returned URL always uses the regional host, even when the upload went to the
        // accelerate endpoint.
        startUpload(stsParams,endpoint,objectKey,"https://" + bucketName + ".oss-cn-beijing.aliyuncs.com/" + objectKey);
    }

    private void startUpload(STSParams stsParams,String endpoint,String objectKey,String ossUrl) {
        // Stops if a cancel arrived while credentials or parameters were being fetched.
        if(cancelled) {
            fail();
            return;
        }
        initOssClient(stsParams,endpoint);
        ResumableUploadRequest put = new ResumableUploadRequest(bucketName, objectKey, filePath);
        put.setPartSize(chunkSizeMB * 1024);
        put.setProgressCallback((OSSProgressCallback<ResumableUploadRequest>) this::onProgress);
        (uploadTask = ossClient.asyncResumableUpload(put, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                fail();
            }

            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                // PROCESSING is broadcast before the server step; a non-empty URL marks the STS
                // path, which needs URL registration and polling.
                sendStatus(STATUS_PROCESSING);
                if(!StringUtils.isEmpty(ossUrl)) {
                    //处理ossUrl的上传
                    requestOssUrl(ossUrl);
                } else {
                    verifyFile(businessType,bucketName,objectKey);
                }
            }
        })).waitUntilFinished();
    }

    /**
     * 上传失败：通知失败状态，并删除服务器上的文件
     */
    private void fail() {
        //只通知一次
        if(!cancelled) {
            // FAILED goes out only when the run was still active, so a run stopped by a cancel
            // broadcast stays silent.
            sendStatus(UploadReceiver.STATUS_FAILED);
            uploadTask = null;
        }
        cancelled = true;
        // A record registered by requestOssUrl is deleted once; clearing the id keeps repeat calls
        // from deleting again.
        if(ossFileId>=0) {
            deleteRemoteFile(ossFileId);
            ossFileId = -1;
        }
    }

    /**
     * 上传成功：通知文件信息
     */
    private void succeed(String responseFileInfo) {
        if (!cancelled) {//标记已结束,之后的onProgress事件会取消任务
            cancelled = true;
            ossFileId = -1;//成功后不再删除服务器文件
            // File info, progress 100 and COMPLETED travel in one intent, and the receiver
            // delivers the status before the progress.
            Intent intent = new Intent();
            intent.setAction(UploadReceiver.ACTION_UPLOAD);
            intent.putExtra(UploadReceiver.EXTRA_RESPONSE_FILE_INFO, responseFileInfo);
            intent.putExtra(UploadReceiver.EXTRA_UPLOAD_PROCESS, 100);
            intent.putExtra(UploadReceiver.EXTRA_UPLOAD_STATUS, UploadReceiver.STATUS_COMPLETED);
            LocalBroadcastManager.getInstance(UploadFileService.this).sendBroadcast(intent);
            uploadTask = null;
        } else {// 上传已被取消或已失败
            //通知服务端删除文件
            if(ossFileId>=0) {
                deleteRemoteFile(ossFileId);
                ossFileId = -1;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //接收取消上传的广播
        uploadReceiver = new UploadReceiver();
        // The service's receiver hears the same action it broadcasts on but acts only on cancels.
        // A cancel marks the run and stops the task; the worker thread's next step then sees
        // cancelled and calls fail.
        uploadReceiver.setListener(new UploadListener() {
            @Override
            public void onStatusChanged(int status, @Nullable String responseFileInfo) {
            }

            @Override
            public void onCancel() {
                Logger.debug(LOG_TAG, "cancelUpload");
                if (uploadTask != null) {
                    uploadTask.cancel();
                }
                cancelled = true;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        //注册广播接收者
        IntentFilter filter = new IntentFilter(UploadReceiver.ACTION_UPLOAD);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(uploadReceiver, filter);
        // Read from the application context once per service instance, not per intent.
        userId = AppPreferences.getInstance(Application.appContext).getUserId();
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before unregistering so no cancel reaches a destroyed service.
        uploadReceiver.setListener(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;
        //需要上传到的bucket
        bucketType = intent.getIntExtra(EXTRA_FILE_BUCKET,0);
        bucketName = resolveBucket(bucketType);
        filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        chunkSizeMB = intent.getIntExtra(EXTRA_FILE_CHUNK_SIZE_MB, 500);
        businessType = intent.getIntExtra(EXTRA_FILE_BUSINESS_TYPE,-1);
        orderId = intent.getLongExtra(EXTRA_ORDER_ID,-1);
        String fileExt = intent.getStringExtra(EXTRA_FILE_EXT);
        cancelled = false;
        ossFileId = -1;
        // This check runs after cancelled and ossFileId are reset for the new intent.
        if (!FileUtil.isExistingFile(filePath) || chunkSizeMB <= 0) {
            // A missing file or a chunk size of zero or less fails at once, broadcasting FAILED.
            fail();//记录上传失败的请求;
        } else {
            //其他业务类型或没有后缀名时,申请STS后上传到oss
            if (!allowedBusinessTypes.contains(businessType) || StringUtils.isEmpty(fileExt)) {
                // Only the STS path needs a bucket from resolveBucket, since it names the bucket
                // itself; on the parameter path the server supplies one.
                if(StringUtils.isEmpty(bucketName)) {
                    fail();
                    return;
                }
                //申请STS
                requestSts();
            } else {
                //直接文件上传
                requestOssParams(fileExt);
            }
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // Defers to IntentService, which queues the intent for onHandleIntent.
        super.onStart(intent, startId);
    }
}
