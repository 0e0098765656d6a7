package com.torrovel.naramail.terminal;

/**
 * terminal session information.
 */
public class TerminalSession
{
    /** password accepted? */
    private boolean auth = false;

    public TerminalSession()
    {
    }

    /**
     * set password accepted at session.
     * @param auth
     */
    public void setAuth(boolean auth)
    {
        // Starts false, so a new session stays unauthenticated until this is set.
        this.auth = auth;
    }

    /**
     * pass password?
     * @return
     */
    public boolean isAuth()
    {
        return auth;
    }

}
