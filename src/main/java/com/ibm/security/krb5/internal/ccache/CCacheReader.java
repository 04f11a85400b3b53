/*
 * Parses credential cache data from a stream one field at a time. readCredential drives each
 * entry: two principals, a key, four times, a boolean, ticket flags, addresses, authorization data
 * and two ticket encodings, each read by a helper in that stream order, so the calls must not be
 * reordered. readPrincipal and readKey change their layout according to the inherited version
 * value, so it must be set before they run. readHeader separately walks a length-prefixed header
 * of tagged elements. Error and debug text comes from a string table built once when the class
 * loads.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KerberosDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/** 
 * This class encapsulates reading various types of content from 
 * cache file data input streams.
*/

public class CCacheReader
	extends KerberosDataInputStream
	implements CCacheEntryReader
{
	// String table, decoded once at class load
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Returns an interned copy of s with each character XORed against one of five fixed keys,
	 * chosen by position modulo 5. Characters 0, 5 and 10 share one key, 1 and 6 share the next,
	 * and so on. Because XOR undoes itself, applying the method twice gives back the input.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i=0; i<chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 52;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 59;
				break;
			default:
				key = 19;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public CCacheReader(InputStream is) {
		super(is);
	}

	/**
	 * Reads a header which contains metadata about the credential data.
	 */
	public CCacheHeader readHeader() throws IOException {

		// tag ends up holding the last tag read. Both offsets stay null unless a tag-1 element
		// appears; all three are handed to the header.
		int tag = -1;
		Integer time_offset = null;
		Integer usec_offset = null;
		// Only the length of this array matters here: 1024 is the upper bound the header length is
		// checked against.
		char headerBuffer[] = new char[1024];

		// The header length is measured in bytes.  Ensure that it is
		// not negative and is not greater than the buffer length.
		int len = readNumber(2);

		try {
			if (len < 0) {
				I18NException.throwIOException(STRINGS[10]);
			}
			if (len > headerBuffer.length) {
				I18NException.throwIOException(STRINGS[9]);
			}
		} catch (IOException ioe) {
			throw ioe;
		}
		
		// Each element costs 4 bytes for its tag and length fields plus elen bytes of body. For
		// example, a header length of 12 holding one tag-1 element with elen 8 goes from 12 to 0,
		// and the loop ends.
		while (len >0) {
			tag = readNumber(2);	// tag
			int elen = readNumber(2); // element length
			switch (tag) {
			case 1 : {	// delta time
				// A tag-1 element is read as two 4-byte numbers: the seconds offset first, then
				// the microseconds offset.
				int nbDeltaElen = 4;
				time_offset = new Integer(readNumber(nbDeltaElen));
				usec_offset = new Integer(readNumber(nbDeltaElen));
				break;
			}
			default: {
				// Unknown tags are skipped by their declared length so that the next tag is read
				// from the right position.
				skipNBytes(elen);
			}
			}
			len -= 4 + elen; // subtract 2 each for tag and element length
		}

		return new CCacheHeader(len, tag, time_offset, usec_offset);
	}
	
	
	/**
	 * Reads a PrincipalName: name type, number of components, realm and
	 * components. Files of version 0x0501 carry no name type and count
	 * the realm as one of the components.
	 */
	public PrincipalName readPrincipal() throws IOException, RealmException {

		int type;
		if (version == 0x0501) {
			type = 0;
		} else {
			type = readInt();
		}
		
		int count = readInt();
		if (version == 0x0501) {
			// The decrement takes the realm out of the component count. A stored count of 3 under
			// 0x0501 means one realm and 2 components.
			count--;
		}

		try {
			// Rejects a negative count before it sizes the array. This covers a stored count of 0
			// under 0x0501, which the decrement turns into -1.
			if (count < 0) {
				I18NException.throwIOException(STRINGS[7],
						new Integer[] {new Integer(count)});
			}
		} catch (IOException ioe) {
			throw ioe;
		}
		
		// The realm comes before the components in the stream, so it must be read first.
		String realm = readString();
		
        if (Krb5Debug.on(3)) {
        	String threadName = Thread.currentThread().getName();
        	new Krb5Debug(STRINGS[6] + threadName + STRINGS[5]).out(
      		  3, STRINGS[2] + realm);
        }
		
		String[] names = new String[count];
		for (int j=0; j<count; j++) {
			names[j] = readString();
		} // next j
		
		
		// The name is built from the components and type alone; the realm is attached afterwards,
		// only when one was read.
		PrincipalName name = new PrincipalName(names, type);
		if (realm != null) {
			name.setRealm(realm);
		}
		
        if (Krb5Debug.on(3)) {
        	String threadName = Thread.currentThread().getName();
        	new Krb5Debug(STRINGS[1] + threadName + STRINGS[3]).out(
      		  3, STRINGS[4] + name);
        }
        
		return name;
	}
	
	/*
	 * Reads the four ticket times, stored in seconds, and returns them
	 * in milliseconds.
	 */

	long[] readTimes() throws IOException {
		long[] times = new long[4];

		for (int i=0; i<times.length; i++) {
			times[i] = readInt();
			// convert to millisecs
			times[i] = times[i] * 1000;
		}
		return times;
	}

	EncryptionKey readKey() throws IOException {
		// Reads a 2-byte key type, then the key bytes through readByteArray. Under 0x0503, an
		// extra 2-byte field sits between them.
		int type = readShort();	// 2-byte type
		
		if (version == 0x0503) {	// extra 2-byte field, skipped
			readShort();
		}
		
		byte[] encoding = readByteArray();
		return new EncryptionKey(type, encoding);
		
	}
	
	HostAddresses readAddresses() throws IOException, KrbApErrException {
		
		// A count of zero returns null rather than an empty HostAddresses, so callers must accept
		// null. A negative count raises an IOException.
		int i = readInt();

		try {
			if (i == 0) {
				return null;
			} else if (i <0 ) {
				I18NException.throwIOException(STRINGS[8],
						new Integer[] {new Integer(i)});
			}
		} catch (IOException ioe) {
			throw ioe;
		}

		HostAddress[] addrs = new HostAddress[i];
		// Each address is a 2-byte type followed by its encoded bytes, read in stream order.
		for (int j=0; j<addrs.length; j++) {
			int type = readShort();
			byte[] encoding = readByteArray();
			addrs[j] = new HostAddress(type, encoding);
		} // next j
		return new HostAddresses(addrs);
	}
	
	AuthorizationData readAuthData() throws IOException {
		
		// Follows the same rules as readAddresses: zero entries give null, a negative count is an
		// error, and each entry is a 2-byte type plus its bytes.
		int i = readInt();

		try {
			if (i == 0) {
				return null;
			} else if (i <0 ) {
				I18NException.throwIOException(STRINGS[0],
						new Integer[] {new Integer(i)});
			}
		} catch (IOException ioe) {
			throw ioe;
		}

		AuthorizationDataEntry[] authDataEntries = new AuthorizationDataEntry[i];

		for (int j=0; j<authDataEntries.length; j++) {
			int type = readShort();
			byte[] encoding = readByteArray();
			authDataEntries[j] = new AuthorizationDataEntry(type, encoding);
		}
		
		return new AuthorizationData(authDataEntries);
	}
	
	byte[] readBytes() throws IOException {
		
		// A 4-byte length of zero returns null, which readCredential treats as no ticket. A
		// positive length sizes the array that readFully then fills completely.
		int i = readNumber(4);

		try {
			if (i == 0) {
				return null;
			} else if (i < 0) {
				throw new IOException("Invalid data length: " + i);
			}
		} catch (IOException ioe) {
			throw ioe;
		}
		
		byte[] bytes = new byte[i];
		// read the initialized buffer
		readFully(bytes);
		return bytes;
	}
	
	/*
	 * A realm name is valid when it is accepted by Realm and contains
	 * no character at or above 0x8d.
	 */
	boolean isValidRealm(String realm) {
		try {
			@SuppressWarnings("unused")
			Realm r = new Realm(realm);
		} catch (Exception e) {
			return false;
		}
		
		// With an empty delimiter set, the tokenizer returns a non-empty realm as one whole token,
		// so the loop checks every character once.
		StringTokenizer st = new StringTokenizer(realm, "");
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int i=0;
			try {
				for (i=0; i<token.length(); i++) {
					if (token.charAt(i) >= 0x8d) {
						return false;
					}
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return true;
	}
	
	boolean readBoolean() throws IOException {
        // Any nonzero byte counts as true.
        if (read() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/*
	 * Reads ticket flags 1 to 11 from a 32-bit value whose most
	 * significant bit is flag 0.
	 */

	boolean[] readTicketFlags() throws IOException {

		// Flag n is tested with mask 0x80000000 >>> n; for example, flag 1 uses 0x40000000 and
		// flag 11 uses 0x00100000. Index 0 is never assigned, so it stays false.
		boolean[] ticketFlags = new boolean[12];

		int i = readInt();
		if ((i & 0x40000000) == 0x40000000) {
			ticketFlags[1] = true;
		}
		if ((i & 0x20000000) == 0x20000000) {
			ticketFlags[2] = true;
		}
		if ((i & 0x10000000) == 0x10000000) {
			ticketFlags[3] = true;
		}
		if ((i & 0x08000000) == 0x08000000) {
			ticketFlags[4] = true;
		}
		if ((i & 0x04000000) == 0x04000000) {
			ticketFlags[5] = true;
		}
		if ((i & 0x02000000) == 0x02000000) {
			ticketFlags[6] = true;
		}
		if ((i & 0x01000000) == 0x01000000) {
			ticketFlags[7] = true;
		}
		if ((i & 0x00800000) == 0x00800000) {
			ticketFlags[8] = true;
		}
		if ((i & 0x00400000) == 0x00400000) {
			ticketFlags[9] = true;
		}
		if ((i & 0x00200000) == 0x00200000) {
			ticketFlags[10] = true;
		}
		if ((i & 0x00100000) == 0x00100000) {
			ticketFlags[11] = true;
		}
	    
        if (Krb5Debug.on(3)) {
        	String threadName = Thread.currentThread().getName();
      	    Krb5Debug dbg = new Krb5Debug(STRINGS[16] + threadName + STRINGS[24]);
            // The debug line starts from a fixed prefix and gets one table entry added for each
            // set flag, in flag order from 1 to 11.
            String out = STRINGS[18];
      	  
            if (ticketFlags[1] == true) {
            	out += STRINGS[15];
            }
            if (ticketFlags[2] == true) {
            	out += STRINGS[22];
            }
            if (ticketFlags[3] == true) {
            	out += STRINGS[23];
            }
            if (ticketFlags[4] == true) {
            	out += STRINGS[11];
            }
            if (ticketFlags[5] == true) {
            	out += STRINGS[20];
            }
            if (ticketFlags[6] == true) {
            	out += STRINGS[13];
            }
            if (ticketFlags[7] == true) {
            	out += STRINGS[12];
            }
            if (ticketFlags[8] == true) {
            	out += STRINGS[14];
            }
            if (ticketFlags[9] == true) {
            	out += STRINGS[17];
            }
            if (ticketFlags[10] == true) {
            	out += STRINGS[21];
            }
            if (ticketFlags[11] == true) {
            	out += STRINGS[19];
            }
          	dbg.out(3, out);
        }
        
		return ticketFlags;
	}

	/**
	 * Reads one credential entry. Returns null when a principal or a
	 * ticket cannot be read.
	 */
	CCacheCredential readCredential() throws IOException,
			RealmException, KrbApErrException, Asn1Exception {

		PrincipalName cname = null;
		PrincipalName sname = null;
		long[] times = null;		
		KerberosTime authTime = null;
		KerberosTime startTime = null;
		KerberosTime endTime = null;
		KerberosTime renewTill = null;		
		HostAddresses caddr = null;
		AuthorizationData authData = null;	
		Ticket ticket = null;
		Ticket secondTicket = null;
		boolean[] flags = null;
		TicketFlags ticketFlags = null;
		EncryptionKey ekey = null;
		
		boolean isSkey = false;
	
		// an unreadable principal leaves the name null; checked below
		try {
			cname = readPrincipal();
		} catch (Exception e) {
		}
		
        if (Krb5Debug.on(3)) {
        	String threadName = Thread.currentThread().getName();
        	new Krb5Debug(STRINGS[37] + threadName + STRINGS[36]).out(
        		3, STRINGS[25] + cname);
        }

	
		try {
			// The server principal gets the same treatment as the client: a failure leaves sname
			// null, and reading goes on.
			sname = readPrincipal();
		} catch (Exception e) {
		}
		
        if (Krb5Debug.on(3)) {
           	String threadName = Thread.currentThread().getName();
         	new Krb5Debug(STRINGS[27] + threadName + STRINGS[33]).out(
        		3, STRINGS[29] + sname);
        }
        
		ekey = readKey();
		
        if (Krb5Debug.on(3)) {
        	String threadName = Thread.currentThread().getName();
           	// ekey is only dereferenced here when debugging is on; readKey always returns a new
           	// key object, so this is never null.
           	new Krb5Debug(STRINGS[35] + threadName + STRINGS[34]).out(3, STRINGS[30] + ekey.getEType());
        }

		// times holds the auth, start, end and renew-till times, in that order and already in
		// milliseconds.
		times = readTimes();
		authTime = new KerberosTime(times[0]);
		startTime = new KerberosTime(times[1]);
		endTime = new KerberosTime(times[2]);
		renewTill = new KerberosTime(times[3]);

        if (Krb5Debug.on(3)) {
           	String threadName = Thread.currentThread().getName();
            Krb5Debug dbg = new Krb5Debug(STRINGS[31] + threadName + STRINGS[26]);
			dbg.out(3, STRINGS[28] + authTime.toDate().toString());				    
			dbg.out(3, STRINGS[32] + startTime.toDate().toString());
			dbg.out(3, STRINGS[38] + endTime.toDate().toString());
			dbg.out(3, STRINGS[39] + renewTill.toDate().toString());
        }
			
		// Every remaining field is read before any null check. This consumes the whole entry from
		// the stream even when the credential is then discarded.
		isSkey = readBoolean();
		flags = readTicketFlags();
		ticketFlags = new TicketFlags(flags);

		caddr = readAddresses();

		authData = readAuthData();
		
		byte[] ticketEncoding = readBytes();
		
		byte[] second_ticket_encoding = readBytes();

		// A principal that failed to read is turned into a null result only here, after all of the
		// entry's bytes have been read.
		if ((cname == null) || (sname == null)) {
			return null;
		}
		
		try {
			// A null encoding from readBytes gives a null ticket. An encoding that Ticket rejects
			// discards the whole credential.
			ticket = ((ticketEncoding != null) ? new Ticket(ticketEncoding) : null);
		} catch (Exception e) {
			return null;
		}
		
		try {
			secondTicket = ((second_ticket_encoding != null) ? new Ticket(second_ticket_encoding) : null);
		} catch (Exception e) {
			return null;
		}
		
		try {
			// A failure while building the credential also yields null, so construction problems
			// reach callers as a null result rather than as an exception.
			return new CCacheCredential(
					cname,
					sname,
					ekey,
					authTime,
					startTime,
					endTime,
					renewTill,
					isSkey,
					ticketFlags,
					caddr,
					authData,
					ticket,
					secondTicket);
		} catch (Exception e) {
			return null;
		}
	}

}
