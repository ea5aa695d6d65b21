/*
 * Shows the signed-in account's name, agent name and avatar, and offers three actions: editing
 * profile info, resetting the password through SMS, and logging out. The view is inflated once and
 * kept, so later onCreateView calls hand back the same tree. Profile edits come back through
 * onActivityResult, which refills the labels from TTAdminAccount only when InfoActivity reports
 * RESULT_OK. Logout posts a request and clears stored account data at once. Both the success and
 * the failure callback then send the user to LoginActivity and finish the host activity.
 */
package com.norlavex.admin.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.ui.viewgroup.JNaviButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.library.view.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Fragment implements JHttpRequestInterface {

    /**
     * Request code that ties the InfoActivity launch to the check in onActivityResult; the two
     * uses must stay equal.
     */
    public static final int UPDATE_INFO_INTENT = 1001;

    private TTAdminAccount account;
    /**
     * Root view kept across onCreateView calls; once it is non-null, components are already bound
     * and data already filled.
     */
    private View view;

    private TextView tvName;
    private TextView tvAgentName;
    private CircleImageView ivPhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuse the view if it was already inflated
        if (view != null) return view;

        account = TTAdminAccount.getInstance(getActivity());

        view = inflater.inflate(R.layout.ac_account_main, container, false);
        // Views must be looked up before fillDataIntoViews, which writes into tvName, tvAgentName
        // and ivPhoto.
        initiateViewComponents();

        // Fill data
        fillDataIntoViews();

        return view;
    }

    private void initiateViewComponents() {

        // Labels
        tvName = (TextView) view.findViewById(R.id.account_main_username);
        ivPhoto = (CircleImageView) view.findViewById(R.id.account_main_pic);
        tvAgentName = (TextView) view.findViewById(R.id.account_main_agent);

        // Operations
        JNaviButton operInfo = (JNaviButton) view.findViewById(R.id.account_main_menu_info);
        operInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InfoActivity.class);
                // Starting from the fragment routes the result back to this fragment's
                // onActivityResult, tagged with UPDATE_INFO_INTENT.
                startActivityForResult(intent, UPDATE_INFO_INTENT);
            }
        });

        JNaviButton operResetPwd = (JNaviButton) view.findViewById(R.id.account_main_menu_pwd);
        operResetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SMSVerifyActivity.class);
                // Reset mode makes SMSVerifyActivity use the stored mobile instead of asking for a
                // phone number.
                intent.putExtra(SMSVerifyActivity.EXTRA_TARGET,
                        SMSVerifyActivity.MODE.PASSWORD_RESET);
                startActivity(intent);
            }
        });

        JNaviButton operLogout = (JNaviButton) view.findViewById(R.id.account_main_menu_logout);
        operLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /**
     * When the nickname is empty, the name label falls back to the login username, the first
     * element of the auth pair. The agent label uses the second element of the agent pair. The
     * avatar is loaded only when a value is stored; otherwise ivPhoto keeps whatever it showed
     * before.
     */
    private void fillDataIntoViews() {

        // Labels
        tvName.setText(account.getNickname().length() == 0 ?
                account.getAuthInfo().first : account.getNickname());
        tvAgentName.setText(account.getAgentInfo().second);
        if (account.getAvatar().length() > 0) {
            // Builds a thumbnail URL from the stored avatar value, and the image loader fetches it
            // into ivPhoto.
            String url = HttpRequestHelper.genImageThumbURL(getActivity(), account.getAvatar());
            ImageLoader.getInstance().displayImage(url, ivPhoto);
        }

    }

    private void logout() {
        // Logout puts no fields in the data map before genParams builds the params.
        HashMap<String, Object> data = new HashMap<>();
        String url = HttpRequestHelper.genURL(getActivity(), R.string.api_account_logout);
        Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, true);
        // "API_logout" is the identifier that both callbacks switch on, so it must match their
        // case labels.
        JHttpPostRequest request = new JHttpPostRequest(getActivity(), this, "API_logout", url, params,
                getString(R.string.msg_request));
        // Local data is cleared right after the request starts, without waiting for the server's
        // answer.
        request.execute(TTApplication.getInstance());

        // Clean storage
        account.cleanToLogout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a saved edit triggers a refill; backing out of InfoActivity leaves the labels
        // unchanged.
        if (requestCode == UPDATE_INFO_INTENT && resultCode == Activity.RESULT_OK) {
            fillDataIntoViews();
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_logout":
                // Other identifiers are ignored. Finishing the host activity keeps back from
                // returning to the account screen.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }
    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        switch(identifier){
            case "API_logout":
                // Storage is already cleaned, so a failed logout still ends at the login screen.
                String message = HttpRequestHelper.translateErrorCode(getActivity(), identifier, code);
                if(message.length() > 0)
                    JToast.customize(getActivity(), message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                // Reuses the success path with a null result, which that path never reads for
                // "API_logout".
                onJHttpRequestSuccess(identifier, null);
                break;
        }
    }
}
