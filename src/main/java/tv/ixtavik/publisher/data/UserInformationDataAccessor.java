/*
 * Stores the signed-in user's token, password, user name, account type and token expiry in a
 * private SharedPreferences file, and keeps the shared ScreamConfiguration login flag in step.
 * Writing a token or account type sets the flag true, clearing all data sets it false, and reading
 * a non-expired, non-empty token sets it true again. gainToken checks expiry first, so an expiry
 * in the yyyy-MM-dd HH:mm:ss form must have been written or every token read returns empty. Each
 * write is committed synchronously.
 */
package tv.ixtavik.publisher.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.ixtavik.publisher.settings.ScreamConfiguration;
import tv.ixtavik.publisher.tools.LogManager;

public class UserInformationDataAccessor
{
    private SharedPreferences sharedPreferences;
    private Context context;
    private ScreamConfiguration screamConfiguration;
    final private static String tokenKey = "TOKEN";
    final private static String passwordKey = "PASSWORD";
    final private static String userNameKey = "USER_NAME";
    final private static String userData = "USERDATA";
    final private static String expirtTimeKey = "EXPIRT_TIME_KEY";
    final private static String accountType = "ACCOUNTTPYE";

    public UserInformationDataAccessor(Context applicationContext)
    {
        // Shared configuration object whose login status this class updates.
        screamConfiguration = ScreamConfiguration.shareScreamConfiguration();
        context = applicationContext;
        sharedPreferences = context.getSharedPreferences(userData, context.MODE_PRIVATE);
        LogManager.LogUserInformationDataAccessorClass("创建用户数据持久化实例");
    }

    public void clearAllUser()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key in this file, including token, password, name, account type and
        // expiry.
        editor.clear();
        editor.commit();
        //退出用户，登录状态false，删除账户中所有数据
        screamConfiguration.setLoginStatus(false);
        LogManager.LogUserInformationDataAccessorClass("用户登出，登录状态为false，删除用户数据");
    }

    public void writePassword(String password)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(passwordKey, password);
        editor.commit();
    }
    public String gainPassword()
    {
        // Falls back to the empty default when no password has been written.
        String temporaryString = sharedPreferences.getString(passwordKey, "");
        if((temporaryString == "") || (temporaryString == null))
        {
            return "";
        }
        else
        {
            return temporaryString;
        }
    }
    /**
     * The string must match the yyyy-MM-dd HH:mm:ss pattern that hasTokenExpirted parses; any
     * other form makes gainToken treat the token as expired.
     */
    public void writeExpirtTime(String timeString)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(expirtTimeKey, timeString);
        editor.commit();
        LogManager.LogUserInformationDataAccessorClass("写入过期时间");
    }
    public void writeUserName(String userName)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userNameKey, userName);
        editor.commit();
        LogManager.LogUserInformationDataAccessorClass("写入用户名");
    }
    public String gainUserName()
    {
        LogManager.LogUserInformationDataAccessorClass("取出用户名");
        String returnString = sharedPreferences.getString(userNameKey, "");
        if(returnString == null)
        {
            return "";
        }
        else
        {
            return returnString;
        }
    }

    public void writeToken(String token)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tokenKey, token);
        editor.commit();
        // Storing a token marks the user as logged in even before an expiry is written.
        screamConfiguration.setLoginStatus(true);
        LogManager.LogUserInformationDataAccessorClass("写入token");
    }

    public void writeAccountType(int accountT)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(accountType, accountT);
        editor.commit();
        screamConfiguration.setLoginStatus(true);
        LogManager.LogUserInformationDataAccessorClass("写入accountType");
    }
    public int gainAccountType()
    {
        LogManager.LogUserInformationDataAccessorClass("取出accountType");
        // Returns 0 when no account type has been stored.
        return sharedPreferences.getInt(accountType, 0);
    }

    public String gainToken()
    {
        // Expiry is checked before the stored token is read, so an expired or unparsable expiry
        // hides any token and leaves the login flag unchanged.
        if(hasTokenExpirted())
        {
            // token 过期了
            LogManager.LogUserInformationDataAccessorClass("token过期了");
            return "";
        }

        //还没过期且token不为空，则token有效，令登录状态为true
        String temporaryString = sharedPreferences.getString(tokenKey, "");
        if((temporaryString == null) || temporaryString.isEmpty())
        {
            LogManager.LogUserInformationDataAccessorClass("token为空");
            return "";
        }
        else
        {
            // Only this branch sets the login flag on read; the empty and expired paths return
            // without touching it.
            screamConfiguration.setLoginStatus(true);
            LogManager.LogUserInformationDataAccessorClass("取出有效token");
            return temporaryString;
        }
    }

    private boolean hasTokenExpirted()
    {
        try
            {
                // 初始化当前日期时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateObject = new Date();
                long currentDate = dateObject.getTime();
                //取出Token的过期时间，与当前时间比较
                String expirtDate = sharedPreferences.getString(expirtTimeKey, "");
                // 获取取出日期的详细时间
                Date date = sdf.parse(expirtDate);
                //获取毫秒数
                long expirtDateMilisecond = date.getTime();
                // An expiry equal to the current millisecond already counts as expired.
                if(expirtDateMilisecond <= currentDate)
                {
                    return true;
                }

                return false;
            }
            catch (ParseException e)
            {
                // 无法解析过期时间时视为已过期
                return true;
            }
    }
}
