/*
 * Models a Kerberos credentials cache holding a format version, an optional header, the client
 * principal, its realm and a list of credentials. The static factories hand all loading to
 * FileCredentialsCache, first cutting a five-character prefix off the source when it matches a
 * string-table entry, ignoring case. read fills the fields from a CCacheReader in a fixed order:
 * version, then a header only for version 1284, then the principal, then credentials until the
 * reader has no bytes left. Lookup, save and destroy are left to subclasses.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class CredentialsCache
{
	/**
	 * 0x503 is 1283, one of the versions read accepts; read overwrites it with the stored value.
	 */
	public int version = 0x503;
  	public CCacheHeader header;
  	public PrincipalName clientPrincipal;
  	public Realm realm;
  	/**
  	 * read only appends to this list and never clears it, so reading twice into one instance keeps
  	 * the earlier credentials.
  	 */
  	public Vector credentials = new Vector();
	static CredentialsCache defaultInstance = null;
	static String defaultName;
	/**
	 * Built once when the class is initialised; the factories use entries 0 to 2 as prefixes, and
	 * read uses the rest for its debug text and error text.
	 */
	private static final String[] strings = decodeStrings();

	// Builds the table of obfuscated string constants
	private static String[] decodeStrings()
	{
		return new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
	}

	// XORs each character with a five-value repeating mask
	private static String decode(String encoded)
	{
		// The mask is picked by position modulo 5; for example, index 7 gives 7 % 5 = 2, so that
		// character is XORed with 62.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 28;
					break;
				case 1:
					mask = 123;
					break;
				case 2:
					mask = 62;
					break;
				case 3:
					mask = 11;
					break;
				default:
					mask = 113;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public static CredentialsCache getInstance(PrincipalName clientPrincipal)
	{
		return FileCredentialsCache.load(clientPrincipal, (String) null);
	}
	public static CredentialsCache getInstanceFromString(String source)
	{
		// The length test stops substring(0, 5) from throwing on sources shorter than five
		// characters; a null source still throws on length().
		if (source.length() >= 5)
			if (source.substring(0, 5).equalsIgnoreCase(strings[0]))
				return FileCredentialsCache.load(null, source.substring(5));
		return FileCredentialsCache.load(null, source);
	}
	public static CredentialsCache getInstanceWithName(PrincipalName clientPrincipal, String source)
	{
		// Unlike getInstanceFromString, a null source is allowed here and passed to load
		// unchanged.
		if (source != null)
			if ((source.length() >= 5) && (source.regionMatches(true, 0, strings[1], 0, 5)))
				return FileCredentialsCache.load(clientPrincipal, source.substring(5));
		return FileCredentialsCache.load(clientPrincipal, source);
	}

	public static CredentialsCache getDefault2()
	{
		return FileCredentialsCache.getInstance();
	}

	public abstract PrincipalName getPrincipal(); 
	 public abstract void addCredential(CCacheCredential credential);

	public static CredentialsCache load(PrincipalName clientPrincipal, InputStream inputstream)
		throws IOException, KrbException
	{
		return new FileCredentialsCache(clientPrincipal, inputstream);
	}

	public static CredentialsCache getCacheAt(PrincipalName clientPrincipal, String source)
	{
		// regionMatches with ignoreCase true compares only the first five characters, so the
		// length test is what keeps shorter sources away from the prefix path.
		if ((source.length() >= 5) && (source.regionMatches(true, 0, strings[2], 0, 5)))
			return FileCredentialsCache.loadFrom(clientPrincipal, source.substring(5));
		return FileCredentialsCache.loadFrom(clientPrincipal, source);
	}

	public static CredentialsCache getCache(PrincipalName clientPrincipal)
	{
		return FileCredentialsCache.loadForPrincipal(clientPrincipal);
	}

	public static String getDefaultName()
	{
		return defaultName;
	}
	public abstract void save()
		throws IOException, KrbException;
	public abstract CCacheCredential[] getCredentials();

	public abstract CCacheCredential getFirstCredential();

	public abstract CCacheCredential getCredential(PrincipalName sname, Realm realm);

	public abstract CCacheCredential getCredentialWithOptions(LoginOptions options, PrincipalName sname, Realm realm);

	public abstract void destroy();

	/**
	 * Synchronized because read replaces version, header, clientPrincipal and realm and appends to
	 * credentials on this instance.
	 */
	synchronized void read(CCacheReader reader)
		throws IOException, KrbException
	{
				// Every later step depends on the version, so it must be read first.
				version = reader.readVersion();
		if (Krb5Debug.on(3))
		{
			Krb5Debug krb5debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
			krb5debug.out(3, strings[5] + Integer.toHexString(version));
		}
		// Only the four known cache format versions are accepted
		if ((version != 1283) && (version != 1284) 
			&& (version != 1281) && (version != 1282))
		{
				I18NException.throwIOException(strings[7], new String[] { strings[3] + Integer.toHexString(version) });
		}

		// Only format 1284 carries a header
		if (version == 1284)
			header = reader.readHeader();
		else
			header = null;

		PrincipalName principal = reader.readPrincipal();

		// A principal supplied beforehand must match the one stored in the cache, or read fails;
		// otherwise the stored principal is adopted.
		if (clientPrincipal != null)
		{
			if (!clientPrincipal.match(principal))
				I18NException.throwIOException(strings[8]);
		}
		else
			clientPrincipal = principal;

		// This comes after the principal step, so realm always reflects the principal that was
		// kept.
		realm = clientPrincipal.getRealm();

		while (reader.available() > 0)
		{
			CCacheCredential credential = reader.readCredential();
			// Null credentials from the reader are skipped, so the list never holds nulls.
			if (credential != null)
				credentials.addElement(credential);
		}
	}
}
