package ru.obvevex.mydiary.api;

import ru.obvevex.mydiary.api.data.UserInfo;

/**
 * message holds a text from the server to show to the user; userInfo is set only on success.
 */
public class ResultLogin extends Result {
    private String message;
    private UserInfo userInfo;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
