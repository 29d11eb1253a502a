/*
 * Immutable holder that pairs an account login with its OAuth token.
 */
package ru.yandex;

public class AccountInfo
{
    public final String login;
    public final String token;

    public AccountInfo(String login, String token)
    {
        this.login = login;
        this.token = token;
    }
}
