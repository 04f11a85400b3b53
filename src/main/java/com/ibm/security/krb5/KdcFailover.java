/*
 * Keeps a process-wide set of KDC host names marked as failed and uses it to order candidate
 * hosts. markFailed and unmarkFailed add and remove names, reset clears the set, and orderKdcs
 * splits a whitespace-separated host list into an array, moving previously failed hosts to the end
 * when the failover policy is TRY_LAST. Every access to the shared set goes through a static
 * synchronized method, so the class lock guards it. The set and a three-entry table of debug
 * messages are built in the static initializer.
 */
package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

class KdcFailover {

	/**
	 * Guarded by the KdcFailover class lock; every method that reads or writes it is static
	 * synchronized.
	 */
	private static Set<String> failedHosts;

	private static final String[] strings;

	private static synchronized void addFailed(String s) {
		KdcComm.getDebug().out(9, strings[1] + s);
		failedHosts.add(s);
	}

	private static synchronized void removeFailed(String s) {
		KdcComm.getDebug().out(9, strings[2] + s);
		failedHosts.remove(s);
	}

	private static synchronized boolean hasFailed(String s) {
		return failedHosts.contains(s);
	}

	private static synchronized void clearFailed() {
		KdcComm.getDebug().out(9, strings[0]);
		failedHosts.clear();
	}

	private static synchronized String[] orderHosts(String kdcs) {
		// Default delimiters are space, tab, newline, carriage return and form feed; an empty or
		// blank list yields an empty array.
		StringTokenizer stringtokenizer = new StringTokenizer(kdcs);
		ArrayList<String> ordered = new ArrayList<String>();
		// Example: for "a b c" with b marked failed, TRY_LAST gives [a, c, b], and failed hosts
		// keep their relative order; any other policy keeps the input order unchanged.
		if (KdcComm.getFailoverPolicy() == KdcTryOrder.TRY_LAST) {
			// Hosts that failed before are moved to the end
			ArrayList<String> failed = new ArrayList<String>();
			while (stringtokenizer.hasMoreTokens()) {
				String kdc = stringtokenizer.nextToken();
				// A host listed twice is checked and added twice, so duplicates survive into the
				// result.
				if (failedHosts.contains(kdc))
					failed.add(kdc);
				else
					ordered.add(kdc);
			}
			ordered.addAll(failed);
		} else {
			while (stringtokenizer.hasMoreTokens())
				ordered.add(stringtokenizer.nextToken());
		}
		return ordered.toArray(new String[ordered.size()]);
	}

	/**
	 * Under TRY_LAST, orderings made after this keep the input order until hosts are marked again.
	 */
	static void reset() {
		clearFailed();
	}

	static String[] orderKdcs(String s) {
		return orderHosts(s);
	}

	static void unmarkFailed(String s) {
		removeFailed(s);
	}

	static void markFailed(String s) {
		addFailed(s);
	}

	static boolean isFailed(String s) {
		return hasFailed(s);
	}

	static {
		String as[] = new String[3];
		String as1[] = as;
		int i = 0;
		String s = "";
		// State j runs -1, 0, 1, filling slots 0, 1 and 2 in turn; state 1 stores the last entry
		// and exits the loop.
		int j = -1;
		String s1;
		decode:
		for (;;) {
			// XOR-decodes each entry of the string table
			char ac1[] = s.toCharArray();
			int l1 = ac1.length;
			int k = 0;
			if(l1>0)do {
				char c3 = ac1[k];
				char c8;
				switch (k % 5) {
				case 0: // '\0'
					c8 = '\t';
					break;

				case 1: // '\001'
					c8 = 'j';
					break;

				case 2: // '\002'
					c8 = '^';
					break;

				case 3: // '\003'
					c8 = '*';
					break;

				default:
					c8 = '$';
					break;
				}
				ac1[k] = (char) (c3 ^ c8);
				k++;
			} while (k < l1);

			s1 = (new String(ac1)).intern();
			switch (j) {
			default:
				as1[i] = s1;
				as1 = as;
				i = 1;
				s = "";
				j = 0;
				break;

			case 0: // '\0'
				as1[i] = s1;
				as1 = as;
				i = 2;
				s = "";
				j = 1;
				break;

			case 1: // '\001'
				as1[i] = s1;
				break decode;
			}
		}
		strings = as;
		// The set starts empty, so before any markFailed call every ordering keeps the input
		// order.
		failedHosts = new HashSet<String>();
	}
}
