/*
 * Stand-in for the automatic antenna tuner, a device these machines lack. It is no copy of the
 * device: it speaks the program's packet protocol on loopback TCP port 998 and on the serial link
 * /tmp/ttyTNR (a pseudo-terminal that socat makes), and computes every answer from its own state.
 * Start: java stubs/TunerStandIn.java [frequency in MHz, default 14.200]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;

public class TunerStandIn
{
	private static final int STX = 0x0F;
	private static final int ETX = 0x04;
	private static final int ESC = 0x05;
	private static final String SERIAL_LINK = "/tmp/ttyTNR";
	// Steady forward power as the raw detector value (about 66 W in the program's curve)
	private static final int FWD_RAW = 200;
	// Match point (L, C) of antenna 1 and 2; antenna 2's lies outside the 0..255 range
	private static final int[][] MATCH = {{100, 60}, {400, 330}};
	// Row 4 of user character 7 for bank A..D
	private static final int[] BANK_CODE = {0x1C, 0x18, 0x10, 0x14};

	private int iFreqKHz;
	private int iAnt = 0, iBank = 0, iL = 128, iC = 128, iTunePolls;
	private boolean bBypass, bMode, bSetup, bAuto, bCSide, bTuning;
	private String strLastText = "";
	private char[][] cLastChars = new char[8][8];
	// IP settings as the 0x8a reply carries them: name length, name, IP, gateway, netmask, type
	private byte[] abIP = {7, 'T','u','n','e','r','-','1',0,0,0,0,0,0,0,0, (byte)192,(byte)168,1,50, (byte)192,(byte)168,1,1, (byte)255,(byte)255,(byte)255,0, 2};
	// Bootloader memories: flash, EEPROM and the 8-byte ID (MAC, byte 6, hardware version)
	private byte[] abFlash = new byte[0x8000];
	private byte[] abEEPROM = new byte[0x400];
	private byte[] abID = {0x02, 0x00, 0x5E, 0x10, 0x20, 0x30, 0, 3};

	public static void main(String[] args) throws Exception
	{
		TunerStandIn tuner = new TunerStandIn();
		tuner.iFreqKHz = (int)Math.round(1000 * Double.parseDouble(args.length > 0 ? args[0] : "14.200"));
		Arrays.fill(tuner.abFlash, (byte)0xFF);
		Arrays.fill(tuner.abEEPROM, (byte)0xFF);

		// socat links one end of a pseudo-terminal pair to SERIAL_LINK and hands the other to us
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + SERIAL_LINK, "-").start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		new Thread(() -> tuner.serveSerial(socat.getInputStream(), socat.getOutputStream())).start();

		ServerSocket server = new ServerSocket(998, 10, InetAddress.getLoopbackAddress());
		System.out.println("Tuner stand-in: TCP 127.0.0.1:998, serial " + SERIAL_LINK);
		while(true)
		{
			Socket sock = server.accept();
			new Thread(() -> tuner.serveTCP(sock)).start();
		}
	}

	/**
	 * Network framing: payload, checksum, ETX, no escapes. A request ends at an ETX where the
	 * running sum of all its bytes equals ETX.
	 */
	private void serveTCP(Socket sock)
	{
		try(sock)
		{
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			byte[] abPacket = new byte[300];
			int pos = 0, iSum = 0, val;
			while((val = in.read()) != -1)
			{
				abPacket[pos++] = (byte)val;
				iSum = (iSum + val) & 0xFF;
				if((val == ETX) && (iSum == ETX) && (pos > 2))
				{
					byte[] abReply = answer(Arrays.copyOf(abPacket, pos - 2));
					if(abReply != null)
					{
						byte[] abFrame = Arrays.copyOf(abReply, abReply.length + 2);
						abFrame[abReply.length] = checksum(abReply);
						abFrame[abReply.length + 1] = ETX;
						out.write(abFrame);
					}
					pos = 0;
					iSum = 0;
				}
				else if(pos == abPacket.length)
				{
					pos = 0;
					iSum = 0;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("TCP client gone: " + e.getMessage());
		}
	}

	/**
	 * Serial framing: two STX, then payload and checksum with STX, ETX and ESC escaped by ESC,
	 * then ETX.
	 */
	private void serveSerial(InputStream in, OutputStream out)
	{
		try
		{
			byte[] abPacket = new byte[300];
			int pos = 0, val;
			boolean bESC = false;
			while((val = in.read()) != -1)
			{
				if(bESC)
				{
					bESC = false;
					if(pos < abPacket.length) abPacket[pos++] = (byte)val;
				}
				else if(val == ESC) bESC = true;
				else if(val == STX) pos = 0;
				else if(val == ETX)
				{
					byte[] abRequest = Arrays.copyOf(abPacket, pos);
					byte[] abReply = (pos > 1) && (checksum(abRequest) == 0) ? answer(Arrays.copyOf(abPacket, pos - 1)) : null;
					if(abReply != null)
					{
						byte[] abFrame = new byte[2 * abReply.length + 6];
						int n = 0;
						abFrame[n++] = STX;
						abFrame[n++] = STX;
						byte[] abBody = Arrays.copyOf(abReply, abReply.length + 1);
						abBody[abReply.length] = checksum(abReply);
						for(byte b : abBody)
						{
							if((b == STX) || (b == ETX) || (b == ESC)) abFrame[n++] = ESC;
							abFrame[n++] = b;
						}
						abFrame[n++] = ETX;
						out.write(abFrame, 0, n);
						out.flush();
					}
					pos = 0;
				}
				else if(pos < abPacket.length) abPacket[pos++] = (byte)val;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("socat ended");
	}

	/** The byte that makes the sum of the bytes and itself zero */
	private static byte checksum(byte[] ab)
	{
		byte sum = 0;
		for(byte b : ab) sum -= b;
		return sum;
	}

	/**
	 * Returns the reply payload [command, length, data...] or an acknowledgement, null for no reply.
	 */
	private synchronized byte[] answer(byte[] p)
	{
		try
		{
			return handle(p);
		}
		catch(RuntimeException e)
		{
			return null;		// a request too short for its command
		}
	}

	private byte[] handle(byte[] p)
	{
		int iCmd = p[0] & 0xFF;
		switch(iCmd)
		{
			case 0x00: return new byte[]{0, 2, 0x0A, 0};						// bootloader version
			case 0x01:															// read flash or ID
			case 0x04:															// read EEPROM
			{
				byte[] mem = memory(p);
				int iCount = p[1] & 0xFF;
				byte[] abReply = Arrays.copyOf(p, 5 + iCount);
				for(int i=0;i<iCount;i++) abReply[5+i] = mem[(address(p) + i) % mem.length];
				return abReply;
			}
			case 0x02:															// write 8-byte blocks of flash or ID
			{
				byte[] mem = memory(p);
				for(int i=0;i<8*(p[1] & 0xFF);i++) mem[(address(p) + i) % mem.length] &= p[5+i];
				return new byte[]{p[0]};
			}
			case 0x03:															// erase 64-byte blocks
			{
				byte[] mem = memory(p);
				int iStart = address(p) & ~63;
				for(int i=0;i<Math.min(64*(p[1] & 0xFF), mem.length);i++) mem[(iStart + i) % mem.length] = (byte)0xFF;
				return new byte[]{p[0]};
			}
			case 0x05:															// write EEPROM
				for(int i=0;i<(p[1] & 0xFF);i++) abEEPROM[(address(p) + i) % abEEPROM.length] = p[5+i];
				return new byte[]{p[0]};
			case 0x80: return new byte[]{(byte)0x80, 2, 2, 2};					// firmware 2.2
			case 0x81: return reply(iCmd, status(Math.max(2, p[1])));
			case 0x82: return reply(iCmd, displayText().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
			case 0x83:
			{
				int iChar = p[2] & 7;
				char[] cRows = userChars()[iChar];
				byte[] abData = new byte[9];
				abData[0] = (byte)iChar;
				for(int k=0;k<8;k++) abData[k+1] = (byte)cRows[k];
				return reply(iCmd, abData);
			}
			case 0x84: return reply(iCmd, new byte[]{(byte)FWD_RAW, (byte)(FWD_RAW >> 8)});
			case 0x85:
			{
				int iRev = (int)Math.round(FWD_RAW * gamma());
				return reply(iCmd, new byte[]{(byte)iRev, (byte)(iRev >> 8)});
			}
			case 0x86:
			{
				// A count of cycles in a gate window; count / (window / 5000) gives kHz. At 0 MHz (no
				// carrier) nothing is counted and there is no window.
				int iScale = (iFreqKHz == 0) ? 0 : Math.min(65535 / iFreqKHz, 13);
				int iRaw = iFreqKHz * iScale, iWindow = 5000 * iScale;
				return reply(iCmd, new byte[]{(byte)iRaw, (byte)(iRaw >> 8), (byte)iWindow, (byte)(iWindow >> 8)});
			}
			case 0x89: return reply(iCmd, new byte[]{4});						// Ethernet version
			case 0x8a: return reply(iCmd, abIP);
			case 0x9a:
				abIP = Arrays.copyOfRange(p, 2, 2 + abIP.length);
				return new byte[]{p[0]};
			default:
				if((iCmd < 0x91) || (iCmd > 0x9b)) return null;
				press(iCmd, p[2]);
				return new byte[]{p[0]};
		}
	}

	private static byte[] reply(int iCmd, byte[] abData)
	{
		byte[] ab = new byte[abData.length + 2];
		ab[0] = (byte)iCmd;
		ab[1] = (byte)abData.length;
		System.arraycopy(abData, 0, ab, 2, abData.length);
		return ab;
	}

	/** High address byte 0x20 selects the ID, commands 4 and 5 the EEPROM */
	private byte[] memory(byte[] p)
	{
		if((p[0] == 4) || (p[0] == 5)) return abEEPROM;
		return (p[4] == 0x20) ? abID : abFlash;
	}

	private static int address(byte[] p)
	{
		return (p[2] & 0xFF) | ((p[3] & 0xFF) << 8);
	}

	/**
	 * Front-panel buttons; the press time tells a short (2) from a long press (12 and more).
	 */
	private void press(int iCmd, int iTime)
	{
		if(iTime == 0) return;					// release
		boolean bLong = iTime >= 12;
		switch(iCmd)
		{
			case 0x91: if(bLong) iBank = (iBank + 1) % 4; else iAnt ^= 1; break;
			case 0x92: iC = Math.min(255, iC + 1); break;
			case 0x93: iL = Math.min(255, iL + 1); break;
			case 0x94:
				if(bLong)
				{
					bTuning = true;
					bBypass = false;
					iTunePolls = 0;
				}
				else bBypass = !bBypass;
				break;
			case 0x95: if(bLong) bSetup = !bSetup; else bMode = !bMode; break;
			case 0x96: iC = Math.max(0, iC - 1); break;
			case 0x97: iL = Math.max(0, iL - 1); break;
			case 0x98: bCSide = !bCSide; break;
			case 0x99: bAuto = !bAuto; break;
		}
	}

	/**
	 * Each status read during a tune moves L and C half way to the best point in range; a tune
	 * lasts at least three reads.
	 */
	private byte[] status(int iLen)
	{
		if(bTuning)
		{
			int iTargetL = Math.max(0, Math.min(255, MATCH[iAnt][0]));
			int iTargetC = Math.max(0, Math.min(255, MATCH[iAnt][1]));
			iTunePolls++;
			if((iL == iTargetL) && (iC == iTargetC) && (iTunePolls > 3)) bTuning = false;
			iL += step(iL, iTargetL);
			iC += step(iC, iTargetC);
		}
		byte[] ab = new byte[iLen];
		String strText = displayText();
		char[][] cChars = userChars();
		if(!strText.equals(strLastText)) ab[0] |= 0x80;
		for(int i=0;i<8;i++)
			if(!Arrays.equals(cChars[i], cLastChars[i])) ab[1] |= 1 << i;
		strLastText = strText;
		cLastChars = cChars;
		if(bTuning)
		{
			ab[0] |= 0x40;
			if(iLen > 2) ab[2] |= 0x80;
		}
		return ab;
	}

	private static int step(int iFrom, int iTo)
	{
		int iStep = (iTo - iFrom) / 2;
		return (iStep != 0) ? iStep : Integer.signum(iTo - iFrom);
	}

	/** Reflection coefficient from the distance of L and C to the selected antenna's match point */
	private double gamma()
	{
		int l = bBypass ? 0 : iL, c = bBypass ? 0 : iC;
		return Math.min(0.9, Math.hypot(l - MATCH[iAnt][0], c - MATCH[iAnt][1]) / 200.0);
	}

	/**
	 * Line 1: L, C, antenna (user char 5), bank (user char 7), '.' for carrier present, C side.
	 * Line 2: SWR, a bar of user chars 0..4, and the flags bypass, mode, setup, auto.
	 */
	private String displayText()
	{
		double dSWR = Math.min(9.99, (1 + gamma()) / (1 - gamma()));
		int iBar = (int)Math.round(Math.min(20, (dSWR - 1) * 10));
		StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "L%03d C%03d %c%d%c%c.%c", iL, iC, (char)5, iAnt + 1, (char)7, (char)('A' + iBank), bCSide ? '>' : '<'));
		sb.append(String.format(Locale.ROOT, "SWR%4.2f ", dSWR));
		for(int i=0;i<4;i++)
		{
			int n = Math.min(5, iBar - 5 * i);
			sb.append(n > 0 ? (char)(n - 1) : ' ');
		}
		sb.append(bBypass ? 'B' : '-').append(bMode ? 'M' : '-').append(bSetup ? 'S' : '-').append(bAuto ? 'A' : '-');
		return sb.toString();
	}

	/**
	 * Chars 0..4 are bar cells of 1..5 columns. Rows 4 of chars 5 and 7 carry antenna and bank,
	 * row 2 of char 6 semi-auto (MODE), row 6 of char 7 auto range (AUTO), as the program decodes.
	 */
	private char[][] userChars()
	{
		char[][] c = new char[8][8];
		for(int i=0;i<5;i++) Arrays.fill(c[i], (char)((0x1F << (4 - i)) & 0x1F));
		c[5] = new char[]{0x15, 0x0E, 0x04, 0x04, (char)(iAnt == 0 ? 0x02 : 0x07), 0, 0, 0};
		c[6][2] = (char)(bMode ? 0x0C : 0);
		c[7] = new char[]{0x0E, 0x11, 0x11, 0x11, (char)BANK_CODE[iBank], 0x11, (char)(bAuto ? 0x01 : 0), 0};
		return c;
	}
}
