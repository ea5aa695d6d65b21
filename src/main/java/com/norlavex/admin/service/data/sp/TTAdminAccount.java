/*
 * Holds the signed-in admin account, its agent, profile fields and tokens in memory, mirrored to
 * SharedPreferences through TTAdminSP so they survive restarts. The constructor loads every field
 * from storage once. After that, each setter updates its field and writes the same value back, so
 * reads come from memory and never touch storage again. getInstance hands out one shared object,
 * and cleanToLogout resets most fields through the setters so memory and storage stay in step.
 */
package com.norlavex.admin.service.data.sp;

import android.content.Context;
import android.util.Pair;

public class TTAdminAccount
{
    /**
     * Created lazily by getInstance; the Context given on the first call is the one kept, and
     * later calls ignore theirs.
     */
    private static TTAdminAccount       instance = null;            // singleton

    private TTAdminSP                   sp;
    /**
     * Used only to build sp in the constructor.
     */
    private Context                     ct;

    // account
    private int                         id = -1;
    private String                      username = "";
    private String                      password = "";

    // agent
    private int                         agentID = -1;
    private String                      agentCode = "";
    private String                      agentName = "";

    // user
    private String                      nickname = "";
    private String                      mobile = "";
    private String                      email = "";
    private String                      gender = "";
    private String                      avatar = "";

    // token
    private String                      token = "";
    private String                      tokenXG = "";

    // initiation
    public TTAdminAccount(Context ct)
    {
        this.ct = ct;
        this.sp = new TTAdminSP(this.ct);
        // Must run after sp is built, since it reads every field from it; keys missing from
        // storage fall back to -1 or "".
        initiateFromSP();
    }
    public static TTAdminAccount getInstance(Context ct)
    {
        if(instance == null)
            instance = new TTAdminAccount(ct);
        return instance;
    }

    // initiation
    private void initiateFromSP()
    {
        // initiation
        this.id = sp.getInt(TTAdminSP.TT_USER_ID, -1);
        this.agentID = sp.getInt(TTAdminSP.TT_AGENT_ID, -1);
        this.agentCode = sp.getStr(TTAdminSP.TT_AGENT_CODE, "");
        this.agentName = sp.getStr(TTAdminSP.TT_AGENT_NAME, "");

        this.username = sp.getStr(TTAdminSP.TT_USER_NAME, "");
        this.password = sp.getStr(TTAdminSP.TT_PASSWORD, "");
        this.nickname = sp.getStr(TTAdminSP.TT_NICKNAME, "");
        this.mobile = sp.getStr(TTAdminSP.TT_MOBILE, "");
        this.email = sp.getStr(TTAdminSP.TT_EMAIL, "");
        this.gender = sp.getStr(TTAdminSP.TT_GENDER, "");
        this.avatar = sp.getStr(TTAdminSP.TT_AVATAR, "");

        this.token = sp.getStr(TTAdminSP.TT_TOKEN, "");                 // local token
        this.tokenXG = sp.getStr(TTAdminSP.TT_TOKEN_XG, "");            // XG token
    }

    // logout
    public void cleanToLogout()
    {
        // Each setter applies its own separate write, so storage is updated key by key rather than
        // in one batch. tokenXG is not reset here and keeps its value after logout.
        this.setID(-1);
        this.setAgentID(-1);
        this.setToken("");
        this.setNickname("");
        this.setGender("");
        this.setAvatar("");
        this.setAgentInfo(new Pair<>("", ""));
        // Clears the stored username and password as well.
        this.setAuthInfo(new Pair<>("", ""));
        this.setContactInfo(new Pair<>("", ""));
    }

    // access
    public int getID()
    { return this.id; };
    public void setID(int id)
    {
        this.id = id;
        sp.setInt(TTAdminSP.TT_USER_ID, id);
    }

    public int getAgentID()
    { return this.agentID; };
    public void setAgentID(int id)
    {
        this.agentID = id;
        sp.setInt(TTAdminSP.TT_AGENT_ID, id);
    }
    public String getNickname()
    { return this.nickname; }
    public void setNickname(String name)
    {
        this.nickname = name;
        sp.setStr(TTAdminSP.TT_NICKNAME, name);
    }

    public String getAvatar()
    { return this.avatar; }
    public void setAvatar(String avatar)
    {
        this.avatar = avatar;
        sp.setStr(TTAdminSP.TT_AVATAR, avatar);
    }

    public String getGender()
    { return this.gender; }
    public void setGender(String gender)
    {
        this.gender = gender;
        sp.setStr(TTAdminSP.TT_GENDER, gender);
    }

    public Pair<String, String> getAgentInfo()
    { return new Pair<>(this.agentCode, this.agentName); }
    public void setAgentInfo(Pair<String, String> agent)
    {
        // A null Pair throws NullPointerException before anything is stored; the same holds for
        // setContactInfo and setAuthInfo.
        this.agentCode = agent.first;
        this.agentName = agent.second;
        sp.setStr(TTAdminSP.TT_AGENT_CODE, this.agentCode);
        sp.setStr(TTAdminSP.TT_AGENT_NAME, this.agentName);
    }

    public Pair<String, String> getContactInfo()
    { return new Pair<>(this.mobile, this.email); }
    public void setContactInfo(Pair<String, String> contact)
    {
        this.mobile = contact.first;
        this.email = contact.second;
        sp.setStr(TTAdminSP.TT_MOBILE, this.mobile);
        sp.setStr(TTAdminSP.TT_EMAIL, this.email);
    }

    public Pair<String, String> getAuthInfo()
    { return new Pair<>(this.username, this.password); }
    public void setAuthInfo(Pair<String, String> auth)
    {
        this.username = auth.first;
        this.password = auth.second;
        sp.setStr(TTAdminSP.TT_USER_NAME, this.username);
        sp.setStr(TTAdminSP.TT_PASSWORD, this.password);
    }

    public String getToken()
    { return this.token; }
    public void setToken(String token)
    {
        this.token = token;
        sp.setStr(TTAdminSP.TT_TOKEN, token);
    }
    public String getTokenXG()
    { return this.tokenXG; }
    public void setTokenXG(String token)
    {
        this.tokenXG = token;
        sp.setStr(TTAdminSP.TT_TOKEN_XG, token);
    }
}
