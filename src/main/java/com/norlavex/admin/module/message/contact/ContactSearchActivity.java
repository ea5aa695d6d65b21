/*
 * Lets the signed-in account look up a user by username and add that user to its contacts. search
 * posts the username to the search API under the identifier API_user_search. onJHttpRequestSuccess
 * fills the single reused user entity from the reply and shows the result panel with name and
 * photo. The add button then writes that user into the account's private database as a contact and
 * a message user, and closes with RESULT_OK. A failed request shows a toast only when its error
 * code translates to a non-empty message.
 */
package com.norlavex.admin.module.message.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.library.view.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class ContactSearchActivity extends FragmentActivity implements JHttpRequestInterface
{
    /**
     * Loaded in onCreate. Its id picks the private database and also stops the account from adding
     * itself.
     */
    private TTAdminAccount account;

    private ImageButton btnReturn, ivSearchBtn, btnAdd;
    private EditText etSearchInput;
    private RelativeLayout resultPanel;
    private CircleImageView ivPhoto;
    private TextView tvName;

    /**
     * Reused for every search; each response sets its id, topic and image.
     */
    private ChannelInfoEntity user = new ChannelInfoEntity();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        account = TTAdminAccount.getInstance(this);

        setContentView(R.layout.ac_message_contact_search);

        initiateViewComponents();
    }

    /**
     * Must run after setContentView, since every view is looked up here and the three buttons get
     * their listeners.
     */
    private void initiateViewComponents()
    {
        btnReturn = (ImageButton) findViewById(R.id.contact_search_return);
        btnReturn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        etSearchInput = (EditText) findViewById(R.id.contact_search_input);
        ivSearchBtn = (ImageButton) findViewById(R.id.contact_search_btn);
        ivSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                search();
            }
        });

        resultPanel = (RelativeLayout) findViewById(R.id.contact_search_result);
        ivPhoto = (CircleImageView) findViewById(R.id.contact_search_photo);
        tvName = (TextView) findViewById(R.id.contact_search_name);

        btnAdd = (ImageButton) findViewById(R.id.contact_search_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // the signed-in account cannot add itself
                if (user.id != account.getID())
                {
                    // The contact is written before the result is set, so the database inserts
                    // have run by the time the caller sees RESULT_OK.
                    addToContact();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void addToContact()
    {
        // Each account has its own private database, chosen by the signed-in id.
        PrivateDbHandler db = new PrivateDbHandler(account.getID());
        db.insertContact(this, user.id);
        // Receives the whole entity, which carries the id, topic and image set by the latest
        // search.
        db.insertMessageUser(this, user);
    }

    private void search()
    {
        String username = etSearchInput.getText().toString();

        // An empty field sends no request and leaves the last result on screen.
        if (username.length() != 0)
        {
            HashMap<String, Object> data = new HashMap<String,Object>();
            data.put("username", username);

            String url = HttpRequestHelper.genURL(this, R.string.api_message_pr_search);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
            // The identifier API_user_search is passed back to onJHttpRequestSuccess and
            // onJHttpRequestFailed, where it tells this request apart.
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_user_search",
                    url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result)
    {
        switch (identifier)
        {
            case "API_user_search":
            {
                JSimpleJSONObject userObj = new JSimpleJSONObject(result.toString());

                // A reply without these fields leaves an id of -1 and an empty nickname.
                user.id = userObj.getInteger("id", -1);
                user.topic = userObj.getString("nickname", "");
                JSimpleJSONObject image = userObj.getJSONObject("profile_img");
                String cat = image.getString("cat", "");
                String key = image.getString("image_key", "");
                // Image path is "cat/key", for example "avatar/abc". When either part is empty,
                // the image is cleared and the photo view shows the default picture.
                if ((cat.length() > 0) && (key.length() > 0))
                {
                    user.image = cat + "/" + key;
                    String url = HttpRequestHelper.genImageThumbURL(this, user.image);
                    ImageLoader.getInstance().displayImage(url, ivPhoto);
                }
                else
                {
                    user.image = "";
                    ivPhoto.setImageResource(R.mipmap.default_user);
                }

                // The panel becomes visible only after a successful search, and it stays visible
                // for later searches.
                tvName.setText(user.topic);
                resultPanel.setVisibility(View.VISIBLE);

                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code)
    {
        // An empty message means no toast is shown.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0)
        {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
