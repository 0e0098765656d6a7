package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;

import com.torrovel.naramail.dns.DNS;
import com.torrovel.naramail.dns.DNSQuery;
import com.torrovel.naramail.dns.DomainNotFoundException;
import com.torrovel.naramail.dns.MailExchanger;
import com.torrovel.naramail.dns.NSLookupForMX;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Vector;

import org.junit.Test;

/**
 * MX lookups against the name server on this machine (dnsmasq as .ci/run starts it: multi.remote.test
 * has b.remote.test at preference 20 answered before a.remote.test at 10), and a compressed answer.
 */
public class DnsLookupTest {

	@Test
	public void exchangersComeInPreferenceOrderOverTcpAndUdp() throws Exception {
		// TCP gives the exchangers' names, UDP their addresses from the A records
		assertEquals("[a.remote.test, b.remote.test]", exchangers("TCP"));
		assertEquals("[127.0.0.2, 127.0.0.3]", exchangers("UDP"));
	}

	@Test
	public void exchangerWithoutAddressRecordsLeavesTheOthers() throws Exception {
		// the first exchanger answered gets no A records, as one with only an IPv6 address
		NSLookupForMX lookup = new NSLookupForMX("localhost") {
			// Only the second UDP lookup comes back empty. Every other one goes to the real
			// server.
			private int lookups = 0;

			public Vector doUDPLookup(DNSQuery query, DatagramSocket socket, String nameServer)
					throws DomainNotFoundException, IOException {
				return ++lookups == 2 ? new Vector() : super.doUDPLookup(query, socket, nameServer);
			}
		};
		lookup.doUDPQuery("multi.remote.test", nameServer(), 5000);
		assertEquals(2, lookup.size());
	}

	/**
	 * The name server of the shipped settings (dns/domain).
	 */
	private String nameServer() throws Exception {
		// (?s) lets the patterns span lines. replaceAll keeps only the captured text, so settings
		// without dns/domain come back whole.
		return ServerFixture.shippedConf().replaceAll("(?s).*<dns>\\s*<domain>(.*?)</domain>.*", "$1");
	}

	private String exchangers(String protocol) throws Exception {
		Vector mxs = new NSLookupForMX("multi.remote.test", nameServer(), 5000, protocol).get();
		Vector names = new Vector();
		for (int i = 0; i < mxs.size(); i++)
			names.add(((MailExchanger) mxs.get(i)).getMX());
		return names.toString();
	}

	@Test
	public void exchangeNameMayEndInAPointerIntoTheQuestion() throws Exception {
		byte[] response = {
				0x12, 0x34, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0,
				// question remote.test MX IN, at offset 12
				6, 'r', 'e', 'm', 'o', 't', 'e', 4, 't', 'e', 's', 't', 0, 0, 15, 0, 1,
				// answer: owner a pointer to 12, MX IN, ttl, 7 bytes: preference 5, "mx" then a pointer to 12
				(byte) 0xc0, 12, 0, 15, 0, 1, 0, 0, 0, 60, 0, 7, 0, 5, 2, 'm', 'x', (byte) 0xc0, 12 };
		DNSQuery query = new DNSQuery("remote.test", DNS.TYPE_MX, 1);
		query.receiveResponse(response, response.length);
		MailExchanger mx = (MailExchanger) query.getAnswers().get(0);
		// "mx" followed by the pointer to the question's name at offset 12 gives mx.remote.test.
		assertEquals("mx.remote.test", mx.getMX());
		assertEquals(5, mx.getPreference());
	}
}
