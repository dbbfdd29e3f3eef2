/*
 * Web console security provider that accepts every caller: each HTTP request is marked with the
 * user name admin and passes, any username and password are accepted, and authorize grants every
 * role to every user.
 */
package com.elnovio.osgi.webconsole.security;

import aQute.bnd.annotation.component.Component;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.apache.felix.webconsole.WebConsoleSecurityProvider2;

/**
 * Authenticate everyone as 'admin'!
 */
@Component(provide = {WebConsoleSecurityProvider2.class, WebConsoleSecurityProvider.class})
public class AuthenticateAnyoneWebConsoleSecurityProvider implements WebConsoleSecurityProvider2  {

    @Override
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute("org.apache.felix.webconsole.user", "admin"); // pretend we logged in as admin.
        return true;
    }

    @Override
    public Object authenticate(String username, String password) {
        // Boolean true serves as the user object returned for any credentials.
        return true;
    }

    @Override
    public boolean authorize(Object user, String role) {
        return true;
    }

}
