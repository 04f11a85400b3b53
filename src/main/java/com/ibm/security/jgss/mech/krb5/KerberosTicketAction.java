/*
 * Bundles a credential holder, a target principal and an access control context into a privileged
 * action whose run method fetches a Kerberos ticket for that target.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosTicket;

class KerberosTicketAction implements PrivilegedExceptionAction<KerberosTicket> {

  final PrincipalName principal;
  final AccessControlContext context;
  final Krb5CredentialHolder holder; 
  
  KerberosTicketAction(Krb5CredentialHolder holder, PrincipalName principal, AccessControlContext context) {
     this.holder = holder;
     this.principal = principal;
     this.context = context;
  }
  
  @Override
  public KerberosTicket run() throws Exception {
     // The client name is read from the holder's credentials when run is called, not at
     // construction, and the lookup is tagged with an unknown caller.
     return Krb5Util.getTicket(GSSCaller.CALLER_UNKNOWN, Krb5CredentialHolder.getCredentials(holder).getPrincipal().getName(), principal.getName(), context);
  }
  
}
