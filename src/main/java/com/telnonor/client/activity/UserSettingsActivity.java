/*
 * Account settings screen. It is registered in the application's activity list for its lifetime,
 * so a later finishAll can close it. The password button is hidden for OAuth sessions. Clicks open
 * the password or email editors, or ask to confirm logout. A confirmed logout clears the session
 * at once, wipes local chat data, preferences and external files on a background task, opens the
 * register screen and finishes all tracked activities.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContactDAO;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.ContactHelper;
import com.telnonor.client.tools.Util;

public class UserSettingsActivity extends BaseGuideToLoginActivity implements View.OnClickListener {


    private View mModifyPwdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        
        mModifyPwdView = getViewById(R.id.btn_modify_password);
        
        SBDApplication.getInstance().addActivity(this);
        if(SBDApplication.getInstance().isOAuthLogin()){
            mModifyPwdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        SBDApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_modify_password: {
            Intent intent = new Intent(this, ModifyPasswordActivity.class);
            startActivity(intent);
        }
            break;
        case R.id.btn_modify_email: {
            Intent intent = new Intent(this, ModifyEmailActivity.class);
            startActivity(intent);
        }
            break;
        case R.id.btn_exit: {
            // The title warns that logging out also clears the private message records; the
            // negative button has no listener and only dismisses.
            new AlertDialog.Builder(this).setTitle("确定退出帐号(将清除私信记录)").setPositiveButton("是", new DialogInterface.OnClickListener() {       
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SBDApplication.getInstance().setCurrentUser(null);
                    SBDApplication.getInstance().setOAuthLogin(false);
                    // This key is removed synchronously on the UI thread, so it is gone before the
                    // background task clears all preferences.
                    SBDApplication.getInstance().getPreferences().edit().remove("pref_key_max_chat_msg_id").commit();
                    // The cleanup runs on a background task and is not awaited, so it may still be
                    // running while finishAll closes the screens below.
                    TaskExecutor.executeTask(new Runnable() {
                        @Override
                        public void run() {
                            ContactHelper.clean();
                            BlackUidHelper.clean();
                            SBDDAOFactory.getDAO(ChatContentDAO.class).deleteAll();
                            SBDDAOFactory.getDAO(ChatContactDAO.class).deleteAll();
                            SBDApplication.getInstance().getPreferences().edit().clear().commit();
                            Util.deleteFiles(getExternalFilesDir(null));
                            // Listeners are notified with a null payload after the chat tables are
                            // emptied, so unread state can be recomputed from the empty store.
                            SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
                        }
                    });
                    // The register screen is started before finishAll, so the task still has a
                    // screen once every tracked activity has closed.
                    Intent viewIntent = new Intent(UserSettingsActivity.this, RegisterActivity.class);
                    startActivity(viewIntent);
                    
                    SBDApplication.getInstance().finishAll();
                    
                }
            }).setNegativeButton("否", null).show();
          
        }
            break;
        default:
            break;
        }
    }

    
}
