/*
 * Parses a raw DNS message from a byte array, reading it big-endian through a DataInputStream and
 * printing the header, the question labels and each answer to stdout and Log. It reads the six
 * 16-bit header counts, then the question name, then answerCount answers. The text of answers of
 * type 5 or 16 is appended to the shared static dnsData string. Between steps, the only state
 * carried over is the stream position plus the locals len_lbl and check. Truncated input surfaces
 * as an IOException from the DataInputStream reads.
 */
package com.valtavo.app.VPN;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class DnsParser {
	
	/**
	 * Static, so shared across calls; parseDns only appends to it, so the text from every parsed
	 * message accumulates until other code replaces it.
	 */
	public static String dnsData = "";

	private static void parseHeader(byte[] data) {
	}

	public static void parseDns(byte[] data) throws IOException {
		System.out.println("\n\nReceived: " + data.length + " bytes");
		// Dumps every byte in hex. On a negative byte, %x prints its unsigned low byte, so -64
		// prints as c0.
		for (int i = 0; i < data.length; i++) {
			System.out.print(" 0x"
					+ String.format("%x", data[i]) + " ");
		}
		System.out.println("\n");
		Log.i("byte", "val"+Arrays.toString("m".getBytes()));
		DataInputStream dnsInputStream = new DataInputStream(
				new ByteArrayInputStream(data));

		// The six header fields are read in wire order as signed 16-bit values; after the header,
		// only the answer count is used.
		short msgID = dnsInputStream.readShort();
		System.out.println("Transaction ID: 0x"
				+ String.format("%x", msgID));
		short flags = dnsInputStream.readShort();
		System.out.println("Flags: 0x" + String.format("%x", flags));
		short questions = dnsInputStream.readShort();
		System.out.println("Questions: 0x"
				+ String.format("%x", questions));
		short answerRRs = dnsInputStream.readShort();
		// Formatting the short as hex and parsing it back gives its unsigned value: 0x0002 gives
		// 2, and a raw -1 formats as ffff and gives 65535.
		int answerCount = Integer.parseInt(String.format("%x", answerRRs), 16);
		System.out.println("Answers RRs: 0x" + String.format("%x", answerCount));
		short authorityRRs = dnsInputStream.readShort();
		System.out.println("Authority RRs: 0x"
				+ String.format("%x", authorityRRs));
		short additionalRRs = dnsInputStream.readShort();
		System.out.println("Additional RRs: 0x"
				+ String.format("%x", additionalRRs));
		int pos = 1;
		int check=0;
		// Reads the question name as length-prefixed labels until a zero or negative length byte.
		// For a first label "www" of length 3, check becomes 16, and that value is later compared
		// with the first byte of each answer.
		while (true) {
			byte len = dnsInputStream.readByte();
			if (len > 0) {
				if(pos==1){
					check=13+len;
				}
				byte[] record = new byte[len];
				for (int i = 0; i < len; i++) {
					record[i] = dnsInputStream.readByte();
				}
				pos = pos + 1;
				System.out.println("Record: "
						+ new String(record, "UTF-8"));
			} else {
				break;
			}
		}
		// query type and class are skipped
		dnsInputStream.readShort();
		dnsInputStream.readShort();
		Log.d("answers",answerCount+"---");
		// reused as the record data length, so its last value carries into the next answer
		int len_lbl=dnsInputStream.readByte();
		for(int answer=0;answer<answerCount;answer++)
		{
		// If this byte is 12, the two name bytes are the previously read len_lbl followed by it.
		// If it equals check, the next two bytes are read instead. Otherwise dname stays 0x0000.
		int rec= dnsInputStream.readByte();
		byte[] dname=new byte[2];
		if(rec==12)
		{
			Log.d("data","sub domain");
			dname[0]=(byte) len_lbl;
			dname[1]=(byte) rec;
			Log.d("dn",dname[0]+" "+dname[1]);
		}
		 if(rec==check)
		{
			 Log.d("data","domain"+rec);
			 dname[0] = dnsInputStream.readByte();		
				dname[1] = dnsInputStream.readByte();	
				Log.d("dn",dname[0]+" "+dname[1]);
		}
		DataInputStream nameStream = new DataInputStream(
				new ByteArrayInputStream(dname));
		
		// The two name bytes are printed as one 16-bit hex value, so bytes 0x01 0x02 print as 102.
		String domain_name = String.format("%x",nameStream.readShort());

		// Kept as a decimal string, which is what the "5" and "16" comparisons below match
		// against.
		String ans_name_query_type = String.valueOf(dnsInputStream
				.readShort());
		Log.d("ans",ans_name_query_type);
		String ans_name_query_class = String.format("%x",dnsInputStream
				.readShort());
		String ans_name_query_TTL = String.format("%x",dnsInputStream.readInt());
		String dataLength = String.format("%x",dnsInputStream
				.readShort());
		System.out.println("Domain Name : 0x"+ domain_name);
		System.out.println("Answer Type : 0x"+ans_name_query_type);
		System.out.println("Class       : 0x"+ans_name_query_class);
		System.out.println("Time To Live : 0x"+ans_name_query_TTL);
		System.out.println("Data length  : 0x"+dataLength);
		
		// Types 5 and 16 begin their data with a length byte and are read as length-prefixed
		// pieces. Other types read the whole data length at once, so dataLength "4" reads 4 bytes.
		if(ans_name_query_type.equals("5")||ans_name_query_type.equals("16"))
   	   {
   		   len_lbl=dnsInputStream
				.readByte();
   	   }
   	   else{
		len_lbl= Integer.parseInt(dataLength, 16);
   	   }
		System.out.print("Address: ");
		Log.d("available","-----------"+dnsInputStream.available());
		// While input remains, the next byte is taken as the following length. A zero or negative
		// byte ends the loop and stays in len_lbl for the next answer.
		while (len_lbl > 0) {
			byte[] recordData = new byte[len_lbl];
			for (int i = 0; i < len_lbl; i++) {
				recordData[i] = dnsInputStream.readByte();
			}
			if(ans_name_query_type.equals("5")||ans_name_query_type.equals("16"))
			{
				// Only pieces of types 5 and 16 are decoded as UTF-8 and appended, with no
				// separator between them.
				dnsData = dnsData + new String(recordData, "UTF-8");
			}
			System.out.println("Record: " + new String(recordData, "UTF-8"));
			Log.d("available3","-----------"+dnsInputStream.available());
			if(dnsInputStream.available()>0)
			  len_lbl=dnsInputStream.readByte();
			else
				break;
		}
		Log.i("val",len_lbl+"---------");
		}
		
	}
}
