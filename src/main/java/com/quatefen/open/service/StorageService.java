/*
 * Implements an Android bound service that exposes file-storage operations through an
 * IStorageService binder. Each direct remote call builds a CooperationCredentialStore, a
 * TokenStoreContext and a FileClient for the account. It then performs one request, turns any
 * exception into an error Result instead of throwing across the binder, and shuts the client down
 * in a finally block. The record-upload calls first shrink a local image into a temporary JPEG in
 * the cache directory, upload it, and delete it afterwards. fetchRange reads an event's content
 * row from the local database and fetches the remote metadata when the network is up. It caches
 * that metadata as JSON in an extended-property row and reads that cache when no fresh metadata
 * was obtained.
 */
package com.quatefen.open.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentExtendedPropertyDao;

import app.files.FileClient;
import app.files.TokenStoreContext;

import java.io.File;
import java.io.IOException;

import app.cache.ImageUtils;
import app.content.ContentType;
import app.dao.TableDao;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.filedownload.FileUtil;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.StringUtils;

import http.HttpTransportFactory;

import json.JsonConverter;

/**
 * This class provides IStorageService.
 */
public class StorageService extends Service {
    /**
     * Log tag; every log call that uses it is gated on BuildConfigReader.debug, so release builds
     * stay silent while errors still reach the caller inside the Result.
     */
    private static final String TAG = StorageService.class.getSimpleName();

    /** ストレージサービス */
    private final IStorageService.StorageServiceStub binder = new IStorageService.StorageServiceStub() {
        @Override
        public int getCount() {
            // Reports the process id of the process hosting this service, obtained from
            // android.os.Process.myPid().
            return android.os.Process.myPid();
        }
        @Override
        public Result queryFile(String accountId, String fileId) {
            // Declared outside the try so the finally block can shut down a client that was
            // created even when a later step throws.
            FileClient client = null;
            try {
                CooperationCredentialStore cooperationCredentialStore = new CooperationCredentialStore(getApplicationContext(), HttpTransportFactory.create(), new JsonConverter());
                TokenStoreContext tokenStoreContext = new TokenStoreContext(getApplicationContext(), cooperationCredentialStore);
                // アカウント情報の取得
                client = new FileClient(tokenStoreContext, accountId);
                // fileId is not sent as given; only the value client.lastPathSegment derives from
                // it is passed to getFile.
                FileClient.FileMetadata metadata = client.getFile(client.lastPathSegment(fileId));
                Metadata metadataBean = new Metadata();
                metadataBean.setFromRemote(metadata);
                return new Result(metadataBean);
            } catch (Exception e) {
                // The exception is logged only in debug builds, but it is returned to the caller
                // in every build.
                if (BuildConfigReader.debug) Log.e(TAG, String.format(
                        "Failed to get metadata. (account=%s, uri=%s)",
                        accountId, fileId), e);
                return new Result(e);
            } finally {
                // The unbraced if guards the whole try statement, and an IOException from shutdown
                // is discarded so it cannot replace the Result already being returned.
                if (client != null)
                try {
                    client.shutdown();
                } catch (IOException e) {}
            }
        }
        @Override
        public Result deleteFile(String accountId, String fileId) {
            FileClient client = null;
            try {
                CooperationCredentialStore cooperationCredentialStore = new CooperationCredentialStore(getApplicationContext(), HttpTransportFactory.create(), new JsonConverter());
                TokenStoreContext tokenStoreContext = new TokenStoreContext(getApplicationContext(), cooperationCredentialStore);
                // アカウント情報の取得
                client = new FileClient(tokenStoreContext, accountId);
                // Deletes by the identifier derived from fileId; a success Result carries no
                // payload.
                client.deleteFileById(client.lastPathSegment(fileId));
                return new Result();
            } catch (Exception e) {
                if (BuildConfigReader.debug) Log.e(TAG, String.format(
                        "Failed to delete file. (account=%s, uri=%s)",
                        accountId, fileId), e);
                return new Result(e);
            } finally {
                if (client != null)
                try {
                    client.shutdown();
                } catch (IOException e) {}
            }
        }
        @Override
        public Result createRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String parentId, String comment) {
            // Uploads a thumbnail of the local file rather than the file itself, through putFile
            // with convert set to true.
            File thumbnail = null;
            try {
                File file = toFile(fileId);
                // A null thumbnail means the source file does not exist; it is reported as an
                // IOException Result rather than thrown.
                thumbnail = createThumbnail(file);
                if (thumbnail == null) {
                    return new Result(new IOException("Failed to create thumbnail."));
                }
                return putFile(accountId,
                        Uri.fromFile(thumbnail).toString(),
                        mimeType,
                        FileUtil.getMimeTypeFromExtension("jpg"),
                        recordName, parentId, comment, true);
            } catch (Exception e) {
                return new Result(e);
            } finally {
                // Runs after putFile has returned, so the temporary JPEG is removed whether the
                // upload succeeded, failed or was never attempted.
                if (thumbnail != null) {
                    thumbnail.delete();
                }
            }
        }
        @Override
        public Result writeRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String comment) {
            File thumbnail = null;
            try {
                File file = toFile(fileId);
                thumbnail = createThumbnail(file);
                if (thumbnail == null) {
                    return new Result(new IOException("Failed to create thumbnail."));
                }
                // Same thumbnail flow as createRecord, but it creates a new remote file through
                // postFile instead of updating one through putFile.
                return postFile(accountId,
                        Uri.fromFile(thumbnail).toString(),
                        FileUtil.getMimeTypeFromExtension("jpg"),
                        folderName, recordName, comment, true);
            } catch (Exception e) {
                return new Result(e);
            } finally {
                if (thumbnail != null) {
                    thumbnail.delete();
                }
            }
        }
        @Override
        public Result readRecord(String accountId, String fileId, String mimeType, String folderName, String recordName, String parentId) {
            // Uploads the file at fileId unchanged, with no thumbnail step, and passes null for
            // convert.
            return postFile(accountId, fileId, mimeType, folderName, recordName, parentId, null);
        }
        @Override
        public Result moveRecord(String accountId, String srcFileId, String destFileId, String mimeType, String folderName, String recordName, String parentId) {
            // Updates the remote file named by destFileId with the contents of the local file
            // srcFileId, passing null for convert.
            return putFile(accountId, srcFileId, destFileId, mimeType, folderName, recordName, parentId, null);
        }


        @Override
        public Result fetchRange(long calendarId, long rowId, String rangeKey) {
            try {
                // Looks up the event's content row by event id (rowId) and content id (rangeKey);
                // a missing row leads to an empty Result below.
                QuatefenContract.EventContent content = DaoManager.getDao(QuatefenContract.EventContent.class).findFirst(getApplicationContext(), "event_id=? AND content_id=?", SqlUtils.toStringArgs(rowId, rangeKey), null);
                // Content types whose hasFile() is false carry no remote file, so they end the
                // call with an empty Result.
                ContentType type = content == null ? null : ContentType.valueOfSelf(content.type);
                // ファイルを持たないものは対象外
                if (type == null || !type.hasFile()) {
                    return new Result();
                }
                // URIを抽出
                String description = StringUtils.getString(TextUtils.isEmpty(content.value) ? null : StringUtils.parseTree(content.value), "uri");
                if (TextUtils.isEmpty(description)) {
                    return new Result();
                }

                FileClient.FileMetadata metadata = null;
                // ネットワークからメタデータを取得
                try {
                    // When offline, no client is created and metadata stays null, so the cached
                    // copy below is used.
                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        FileClient client = null;
                        try {
                            CooperationCredentialStore cooperationCredentialStore = new CooperationCredentialStore(getApplicationContext(), HttpTransportFactory.create(), new JsonConverter());
                            TokenStoreContext tokenStoreContext = new TokenStoreContext(getApplicationContext(), cooperationCredentialStore);
                            // アカウント情報の取得
                            String accountId = cooperationCredentialStore.findAccountByUrl(description);
                            // After a successful getFile, the metadata is written to the local
                            // cache before the result is built, so a later offline call can return
                            // it.
                            client = new FileClient(tokenStoreContext, accountId);
                            // ファイル情報の取得
                            metadata = client.getFile(client.lastPathSegment(description));
                            // メタデータをキャッシュ
                            saveMetadata(getApplicationContext(), calendarId, rowId, rangeKey, metadata);
                        } finally {
                            // The inner finally shuts the client down before the catch below logs
                            // an IOException and before the code falls back to the cache.
                            if (client != null) try {client.shutdown();} catch (IOException ioe) {}
                        }
                    }
                } catch (Exception e) {
                    // getFile throws IOException unchecked (SneakyThrows); anything else goes on to
                    // the outer catch.
                    if (!(e instanceof IOException)) throw e;
                    if (BuildConfigReader.debug) Log.e(TAG, String.format(
                            "Failed to get metadata. (calendarId=%d, eventId=%d, contentId=%s)",
                            calendarId, rowId, rangeKey), e);
                }

                // キャッシュからメタデータを取得
                if (metadata == null) {
                    // Reached when offline, when the remote fetch failed with an IOException, or
                    // when getFile produced null.
                    metadata = loadMetadata(getApplicationContext(), calendarId, rowId, rangeKey);
                }
                // No fresh and no cached metadata means there is nothing to report, which is not
                // treated as an error.
                if (metadata == null) {
                    return new Result();
                }

                // バインディングで渡すためBeanへ変換
                Metadata metadataBean = new Metadata();
                metadataBean.setFromRemote(metadata);
                return new Result(metadataBean);
            } catch (Exception e) {
                return new Result(e);
            }
        }
        @Override
        public Result updateMetadata(String accountId, Metadata metadata) {
            FileClient client = null;
            try {
                CooperationCredentialStore cooperationCredentialStore = new CooperationCredentialStore(getApplicationContext(), HttpTransportFactory.create(), new JsonConverter());
                TokenStoreContext tokenStoreContext = new TokenStoreContext(getApplicationContext(), cooperationCredentialStore);
                // アカウント情報の取得
                client = new FileClient(tokenStoreContext, accountId);
                // Passes the remote form of the given metadata to client.deleteFile; on success
                // the caller's own metadata object is returned unchanged.
                client.deleteFile(metadata.toRemote());
                return new Result(metadata);
            } catch (Exception e) {
                if (BuildConfigReader.debug) Log.e(TAG, String.format(
                        "Failed to delete file. (account=%s, metadataId=%s)",
                        accountId, metadata.id), e);
                return new Result(e);
            } finally {
                if (client != null)
                try {
                    client.shutdown();
                } catch (IOException e) {}
            }
        }
        // Creates a new remote file from the local file at fileId. On success the Result carries
        // both the remote metadata and the download URL the client derives from it.
        private Result postFile(String accountId, String fileId, String mimeType, String folderName, String recordName, String parentId, Boolean convert) {
            FileClient client = null;
            try {
                CooperationCredentialStore cooperationCredentialStore = new CooperationCredentialStore(getApplicationContext(), HttpTransportFactory.create(), new JsonConverter());
                TokenStoreContext tokenStoreContext = new TokenStoreContext(getApplicationContext(), cooperationCredentialStore);
                // アカウント情報の取得
                client = new FileClient(tokenStoreContext, accountId);
                // toFile turns the URI string into a local File; a parse or upload failure lands
                // in the catch and becomes an error Result.
                FileClient.FileMetadata metadata = client.insertFromFile(toFile(fileId), mimeType, folderName, recordName, parentId, convert);
                return new Result(metadata, client.getDownloadUrl(metadata));
            } catch (Exception e) {
                if (BuildConfigReader.debug) Log.e(TAG, String.format(
                        "Failed to post file. (account=%s, srcUri=%s)",
                        accountId, fileId), e);
                return new Result(e);
            } finally {
                if (client != null)
                try {
                    client.shutdown();
                } catch (IOException e) {}
            }
        }
        // Uploads the local file at fileId as new content for the existing remote file identified
        // by lastPathSegment(srcFileId), returning metadata and download URL as postFile does.
        private Result putFile(String accountId, String fileId, String srcFileId, String mimeType, String folderName, String recordName, String parentId, Boolean convert) {
            FileClient client = null;
            try {
                CooperationCredentialStore cooperationCredentialStore = new CooperationCredentialStore(getApplicationContext(), HttpTransportFactory.create(), new JsonConverter());
                TokenStoreContext tokenStoreContext = new TokenStoreContext(getApplicationContext(), cooperationCredentialStore);
                // アカウント情報の取得
                client = new FileClient(tokenStoreContext, accountId);
                FileClient.FileMetadata metadata = client.updateFromFile(toFile(fileId), client.lastPathSegment(srcFileId), mimeType, folderName, recordName, parentId, convert);
                return new Result(metadata, client.getDownloadUrl(metadata));
            } catch (Exception e) {
                if (BuildConfigReader.debug) Log.e(TAG, String.format(
                        "Failed to put file. (account=%s, srcUri=%s, targetUri=%s)",
                        accountId, fileId, srcFileId), e);
                return new Result(e);
            } finally {
                if (client != null)
                try {
                    client.shutdown();
                } catch (IOException e) {}
            }
        }

        private File toFile(String srcUri) {
            return new File(Uri.parse(srcUri).getPath());
        }

        // Returns null when src does not exist. Otherwise it returns a new temporary JPEG
        // thumbnail of at most 640 by 640 at quality 90, and the caller owns and must delete that
        // file.
        public File createThumbnail(File src) throws IOException {
            // コピー元ファイル確認
            if (!src.exists()) return null;
            // サムネイルファイル作成
            File results = null;
            try {
                // The temp-file suffix comes from the source file's extension, with ".tmp" passed
                // as the fallback argument.
                String suffix = FileUtil.getFileExtension(src, true, ".tmp");
                // createTempFile gives each call a unique name in the app cache directory, so
                // concurrent binder calls do not overwrite each other's thumbnails.
                results = File.createTempFile("storage_service_",
                        suffix,
                        getApplicationContext().getCacheDir());
                // サムネイル作成
                ImageUtils.saveThumbnail(src, results, 640, 640, Bitmap.CompressFormat.JPEG, 90);
                return results;
            } catch (Exception e) {
                // A partly written temp file is removed before the exception is rethrown, so
                // failures leave nothing behind in the cache directory. Java's precise rethrow
                // lets the catch of Exception satisfy the declared IOException.
                if (results != null) results.delete();
                throw e;
            }
        }

    };

    /**
     * Eventコンテンツに紐づくファイルアップロード結果を読み込みます。
     * @param context コンテキスト
     * @param rowId プライマリKey
     * @param rangeKey サブKey
     * @return ファイルアップロード結果。未保存の場合は{@code null}
     */
    private static FileClient.FileMetadata loadMetadata(Context context, Long calendarId, Long rowId, String rangeKey) {
        // The cached entry is keyed by event id, content id and the fixed property name
        // "info:quatefen#storage/metadata"; calendarId is not part of the query.
        QuatefenContract.EventContentExtendedProperty ext = ((EventContentExtendedPropertyDao) DaoManager.getDao(QuatefenContract.EventContentExtendedProperty.class)).findFirst(context,
                "event_id=? AND content_id=? AND key=?", SqlUtils.toStringArgs(
                        rowId, rangeKey, "info:quatefen#storage/metadata"),
                null);

        // The cached metadata is kept as JSON in the value column; null means nothing was
        // stored.
        return ext != null ? StringUtils.fromJson(ext.propertyValue, FileClient.FileMetadata.class) : null;
    }

    /**
     * Eventコンテンツに紐づくファイルアップロード結果を保存します。
     * @param context コンテキスト
     * @param rowId プライマリKey
     * @param rangeKey サブKey
     * @param metadata ファイルアップロード結果
     */
    private static void saveMetadata(Context context, Long calendarId, Long rowId, String rangeKey, FileClient.FileMetadata metadata) {
        // The cache holds one row per event, content and key. The write replaces that row by
        // deleting any existing match and then inserting.
        TableDao<QuatefenContract.EventContentExtendedProperty> db = (EventContentExtendedPropertyDao) DaoManager.getDao(QuatefenContract.EventContentExtendedProperty.class);
        // Deleting first means repeated successful fetches replace the cached metadata instead of
        // adding duplicate rows that findFirst would then choose between.
        db.deleteDefault(context,
                "event_id=? AND content_id=? AND key=?", SqlUtils.toStringArgs(
                        rowId, rangeKey, "info:quatefen#storage/metadata"));

        QuatefenContract.EventContentExtendedProperty ext = new QuatefenContract.EventContentExtendedProperty();
        ext.eventId = rowId;
        ext.contentId = rangeKey;
        ext.propertyName = "info:quatefen#storage/metadata";
        // The metadata is serialised to JSON here; loadMetadata reads it back with
        // StringUtils.fromJson into the same FileClient.FileMetadata type.
        ext.propertyValue = StringUtils.toJsonString(metadata);
        db.insertEntityContext(context, ext);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface
        if (IStorageService.class.getName().equals(intent.getAction())) {
            // Binding succeeds only when the intent action equals the fully qualified name of
            // IStorageService.
            return binder;
        }

        // Any other action makes onBind throw, so clients must set that exact action.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // The handler is installed on the thread that runs onCreate, after the superclass setup.
        super.onCreate();
        // 例外ハンドラをスレッドにインストール
        AppUtils.installCurrentThreadHandler(this);
    }
}
