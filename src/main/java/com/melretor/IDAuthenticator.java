/*
 * Supplies the mail session with credentials, reading the owning mailer's UserName and Password at
 * the moment authentication is requested.
 */
package com.melretor;

import java.io.Serializable;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class IDAuthenticator extends Authenticator implements Serializable
{
    
    IDMailer Parent;
    
    IDAuthenticator(IDMailer p)
    {
        Parent=p;
    };
    
    protected PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(Parent.UserName,Parent.Password);
    }

}
