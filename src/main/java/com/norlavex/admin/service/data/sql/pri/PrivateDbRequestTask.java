/*
 * Runs one request against the current account's private database on an AsyncTask background
 * thread and reports the outcome to a listener. The request type passed to the constructor decides
 * the work: load channels, load contacts, or store channel data taken from a JSON object.
 * onPreExecute shows a non-cancelable progress dialog when the progress string is non-empty.
 * doInBackground builds a PrivateDbHandler from the account ID and fills the shared result field.
 * onPostExecute closes the dialog and passes the request type and result to the listener. For
 * LOAD_CHANNEL_RESULT, setJSONData must be called before execute, or nothing is stored.
 */
package com.norlavex.admin.service.data.sql.pri;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.system.library.interfaces.DBRequestInterface;

import java.util.ArrayList;
import java.util.List;

public class PrivateDbRequestTask extends AsyncTask<Object, Object, Object> {

    /**
     * Request type codes. Each one selects a branch in doInBackground, and the code is handed back
     * to the listener so it can tell which request finished.
     */
    public static final int LOAD_CHANNELS = 2000;
    public static final int LOAD_CONTACTS = 2001;
    public static final int LOAD_CHANNEL_RESULT = 2002;

    private Context ct;
    private DBRequestInterface listener;
    private ProgressDialog progressDialog;
    private String loadString;
    private int identify;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute, which AsyncTask
     * runs only after doInBackground returns. The LOAD_CHANNEL_RESULT branch never sets it, so
     * that request always reports an empty list.
     */
    private List<?> result;
    /**
     * Read only by the LOAD_CHANNEL_RESULT branch.
     */
    private JSimpleJSONObject jsonData;

    public PrivateDbRequestTask(Context context, DBRequestInterface dbListener,
                                int requestType, String progressString) {
        listener = dbListener;
        ct = context;
        identify = requestType;
        // progressString must not be null, because isEmpty is called on it before and after the
        // work. An empty string means no dialog is shown.
        loadString = progressString;
    }

    public void setJSONData(JSimpleJSONObject json) {
        jsonData = json;
    }

    @Override
    protected void onPreExecute() {
        // onPostExecute repeats this same check, so cancel is only called on a dialog that was
        // actually created here.
        if (!loadString.isEmpty()) {
            progressDialog = new ProgressDialog(ct);
            progressDialog.setMessage(loadString);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        TTAdminAccount account = TTAdminAccount.getInstance(ct);
        PrivateDbHandler db = new PrivateDbHandler(account.getID());
        switch (identify) {
            case LOAD_CHANNELS:
                result = db.loadChannels(ct);
                break;
            case LOAD_CONTACTS:
                result = db.loadContacts(ct);
                break;
            case LOAD_CHANNEL_RESULT:
                // With no JSON set, nothing is written and the listener still receives an empty
                // list.
                if (jsonData == null)
                    break;

                // Each "cr" entry is stored as a channel row. A missing channel defaults to -1,
                // and a missing topic or code defaults to "".
                if (jsonData.containsKey("cr")) {
                    JSimpleJSONArray cr = jsonData.getJSONArray("cr");
                    for (int i = 0; i < cr.getSize(); i++)
                    {
                        JSimpleJSONObject tmpcr = cr.getJSONObject(i);
                        int chid = tmpcr.getInteger("channel", -1);
                        String topic = tmpcr.getString("topic", "");
                        String code = tmpcr.getString("code", "");
                        db.insertCRChannel(ct, chid, topic, code);
                    }
                }

                if (jsonData.containsKey("pr")) {
                    JSimpleJSONArray pr = jsonData.getJSONArray("pr");
                    for (int i = 0; i < pr.getSize(); i++)
                    {
                        JSimpleJSONObject tmppr = pr.getJSONObject(i);
                        JSimpleJSONObject tmpuser = tmppr.getJSONObject("receiver");
                        int chid = tmppr.getInteger("channel", -1);
                        int userid = tmpuser.getInteger("id", -1);

                        // The receiver's nickname goes into topic. image is set only when both
                        // parts are non-empty, e.g. cat "avatar" and key "a1" give "avatar/a1";
                        // otherwise image is left unset.
                        ChannelInfoEntity user = new ChannelInfoEntity();
                        user.id = userid;
                        user.topic = tmpuser.getString("nickname", "");
                        JSimpleJSONObject imgobj = tmpuser.getJSONObject("profile_img");
                        String imgcat = imgobj.getString("cat", "");
                        String imgkey = imgobj.getString("image_key", "");
                        if (imgcat.length() > 0 && imgkey.length() > 0)
                            user.image = imgcat+"/"+imgkey;

                        // Each receiver produces three writes: the receiver-to-channel mapping,
                        // the user record and a contact entry.
                        db.insertPRChannel(ct, user.id, chid);
                        db.insertMessageUser(ct, user);
                        db.insertContact(ct, user.id);
                    }
                }

                break;
        }

        // The return value is not used; the outcome reaches onPostExecute through the result
        // field.
        return null;
    }

    @Override
    protected void onPostExecute(Object res) {
        if (!loadString.isEmpty())
            progressDialog.cancel();

        // A null result is replaced with an empty list, so the listener never receives null.
        if (result == null)
            result = new ArrayList<>();
        listener.onDBRequestTaskCompleted(identify, result);
        super.onPostExecute(res);
    }
}
