/*
 * Runs as a background thread, started by its constructor, that polls the server for new chat
 * messages for the current user. Each cycle sleeps half the interval on Wi-Fi or the full interval
 * otherwise, then asks SbdClient for messages newer than the id saved in preferences. Results are
 * handled as a TaskExecutor task that drops blacklisted senders, requests unknown sender profiles,
 * stores each message, downloads audio files, saves the new maximum id and broadcasts
 * NEW_CHAT_MSG_RECEIVE. mIsGetting keeps the loop and getIMImmediate from starting a request while
 * another is pending, and a repeat sign of "1" chains a further request right away.
 */
package com.telnonor.client.app;

import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.IncrementalMessageDto;
import com.telnonor.client.interfaces.dtos.MessageDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.network.NetworkState;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.tools.AudioRecorderHelper;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.ContactHelper;
import com.telnonor.client.tools.FileDownloadHelper;

import java.io.File;

public class GetIMTaskService extends Thread{
    
    /**
     * In milliseconds: 20000 means a 10000 ms wait between polls on Wi-Fi and 20000 ms otherwise.
     */
    private int mGetIMTimeInterval = 20 * 1000;// 拉取消息间隔时间 20s
    /**
     * Set by getMessages before the request and cleared only in onSuccess's task or in onFailure.
     */
    private boolean mIsGetting = false;
    
    public GetIMTaskService() {
        // Starting the thread here means each instance begins polling as soon as it is built; run
        // loops forever.
        this.start();
    }
    
    /**
     * In milliseconds; the new value takes effect at the next sleep in run.
     */
    public void setGetIMTimeInterval(int time)
    {
        L.d("GetIMTaskService setGetIMTimeInterval: " + time);
        mGetIMTimeInterval = time;
    }
   
    /**
     * Applies the same user and in-flight checks as the loop, but starts the request on the
     * caller's thread without waiting for the next sleep to end.
     */
    public void getIMImmediate()
    {
        UserDto user = SBDApplication.getInstance().getCurrentUser();
        if(user != null && mIsGetting == false){
            getMessages(user.getId());
        }
    }
    
    // thread
    @Override
    public void run() {
        while (true) {
            // The interrupt exception is ignored, so an interrupt only cuts the sleep short and
            // the loop goes on to poll.
            try {
                if(NetworkStateManager.getNetworkState()== NetworkState.WIFI)
                {
                    sleep(mGetIMTimeInterval/2);
                }
                else{
                    sleep(mGetIMTimeInterval);    
                }
                
            } catch (InterruptedException interruptedException) {
            }
            L.d("GetIMTaskService run: " + mGetIMTimeInterval);
            
            UserDto user = SBDApplication.getInstance().getCurrentUser();
            // A cycle with no logged-in user or with a request still pending does nothing and goes
            // back to sleep.
            if(user != null && mIsGetting == false){
                getMessages(user.getId());
            }
        }
    }
    
    public void getMessages(final String myUid) {
        L.d("GetIMTaskService start getMessages " + myUid);

        mIsGetting = true;
        final SBDApplication app = SBDApplication.getInstance();
        // With no saved id the request starts from "0"; the id returned by each successful batch
        // is written back below.
        String maxid = app.getPreferences().getString("pref_key_max_chat_msg_id", "0");
        SbdClient.getMessageIncremental(myUid, maxid, new HttpResponseHandler<IncrementalMessageDto>() {

            @Override
            public void onSuccess(final IncrementalMessageDto result) {
                TaskExecutor.executeTask(new Runnable() {
                    
                    @Override
                    public void run() {

                        L.d("GetIMTaskService onSuccess result" + String.valueOf(result));
                        // An empty or missing result skips storing, the id update and the
                        // broadcast, but still resets the flag below.
                        if (result.getContent() != null && result.getContent().length > 0) {
                            MessageDto[] content = result.getContent();
                            L.d("GetIMTaskService onSuccess content: " + content.length);
                            for (MessageDto dto : content) {
                                L.d("GetIMTaskService onSuccess getSenduserid: " + dto.getSenduserid());

                                if (BlackUidHelper.isInBlackList(dto.getSenduserid())) {
                                    L.d("GetIMTaskService onSuccess isInBlackList: " + dto.getSenduserid());
                                    continue;
                                }
                                // The missing profile is fetched asynchronously and added to the
                                // user map; the message is stored without waiting for it.
                                if (ContactHelper.isInUserMap(dto.getSenduserid()) != true) {
                                    L.d("GetIMTaskService onSuccess isInUserMap: false");
                                    SbdClient.getUser(dto.getSenduserid(), new HttpResponseHandler<UserDto>() {
                                        
                                        @Override
                                        public void onSuccess(UserDto result) {
                                            if (result != null) {
                                                // 加入到内存中
                                                ContactHelper.addToUserMap(result);
                                            }
                                        }
                                    });
                                }
                                
                                // 录音消息单独处理
                                
                                final ChatContent chat = ChatContent.toChatContent(myUid, dto);
                                L.d("GetIMTaskService getMessages a message: " + chat);
                                
                                // The audio file name comes from the hash of the message content
                                // plus ".3gp", so the same content always maps to the same file.
                                // The path is set before the row is saved, while the duration is
                                // filled in only when the download completes. When no audio
                                // directory is available, the message is saved without a path.
                                if(chat.isAudioType){
                                    final String dir = AudioRecorderHelper.getAudioStoreDir();
                                    if(dir != null){
                                        final File outFile = new File(dir + "/" + dto.getContent().hashCode() + ".3gp");
                                        chat.audioPath = outFile.getAbsolutePath();
                                        FileDownloadHelper.downloadFile(dto.getContent(), outFile, 3, new FileDownloadHelper.OnProgressUpdateListener() {

                                            @Override
                                            public void onProgressUpdate(long downloadedBytes, long totalBytes) {
                                            }

                                            @Override
                                            public void onComplete() {

                                                // The duration is read from the downloaded file and
                                                // written to the stored chat row through
                                                // updateAudioTimeLength.
                                                chat.audioLength = AudioRecorderHelper.getAudioDurationSecond2(outFile.getAbsolutePath());
                                                ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                                                dao.updateAudioTimeLength(chat);

                                            }

                                            @Override
                                            public void onError(Exception e) {
                                            }
                                        });
                                    }
                                }
                                
                                // 数据库储存到本地
                                ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
                                // Every message that passed the blacklist check is saved, whether
                                // or not its sender's profile or audio file has arrived yet.
                                dao.add(chat);
                            }
                            // 记录这次请求的最大id
                            String maxid = result.getMaxMsgId();
                            L.d("GetIMTaskService onSuccess maxid" + maxid);
                            // A null id leaves the saved one unchanged, so the next poll asks
                            // again from the previous id.
                            if (maxid != null) {
                                app.getPreferences().edit().putString("pref_key_max_chat_msg_id", maxid).commit();
                            }
                            
                            // 通知收到了新的消息
                            app.getMessagePump().broadcastMessage(Message.Type.NEW_CHAT_MSG_RECEIVE, null);
                        }
                        // 请求状态重置
                        mIsGetting = false;
                        // The flag is cleared before this check so the chained request can run. It
                        // starts at once without the loop's sleep and uses the id just saved, so a
                        // server that keeps answering "1" gets paged through batch by batch.
                        if ("1".equals(result.getRepeatsign())) { // 如果返回repeatsign为"1"，则继续请求
                            L.d("GetIMTaskService onSuccess Repeatsign");
                            getMessages(myUid);
                        }
                    }
                });
            }

            // Only the flag is reset; the saved id is unchanged, so the next poll retries from the
            // same point.
            @Override
            public void onFailure(int code, String error) {
                // 请求状态重置
                mIsGetting = false;
            }

        });

    }
}
