/*
 * Parses one Intel HEX record line into length, 16-bit address, record type and data bytes, and
 * marks it valid only when it starts with ':' and all its bytes, checksum included, sum to zero
 * modulo 256.
 */
package com.mivera.tnr_remote.mainWindow;

public class IntHexLine {
    private boolean bValid;
    private int iAddress;
    private int iRecType;
    private int iLength;
    private int aiData[];

//	------------------------------------------------	
//	Constructor
//	--------------------------------------------------
    public IntHexLine(String strLine)
    {
        // Starting at 7 puts the checksum at 9 when there is no data; with n data bytes the last
        // pair sits at 9+2(n-1), so adding 2 gives 9+2n.
        int iIndex = 7;

        if(strLine.charAt(0) == ':')
        {
            bValid = true;
            String strSub = "0X" + strLine.substring(1, 3);
            iLength = Integer.decode(strSub);
            strSub = "0X" + strLine.substring(3, 7);
            iAddress = Integer.decode(strSub);
            strSub = "0X" + strLine.substring(7, 9);
            iRecType = Integer.decode(strSub);
            int iChecksum = iLength + (iAddress&0xFF) + ((iAddress&0xFF00)>>8) + iRecType;
            aiData = new int[iLength];
            for(int i=0;i<iLength;i++)
            {
                iIndex = 9+2*i;
                strSub = "0X" + strLine.substring(iIndex, iIndex+2);
                aiData[i] = Integer.decode(strSub);
                iChecksum += aiData[i];
            }
            iIndex += 2;
            strSub = "0X" + strLine.substring(iIndex, iIndex+2);
            iChecksum += Integer.decode(strSub);
            iChecksum &= 0xFF;
            // ":020000040000FA" sums to 0x100, which masks to 0, so it is valid; an empty line
            // throws from charAt and a line shorter than its length field throws from substring.
            if(iChecksum != 0) bValid = false;
        }
        else bValid = false;
    }

    public boolean isValid()                    {return bValid;}
    public int getAddress()                     {return iAddress;}
    public int getLength()                      {return iLength;}
    public int getRecType()                     {return iRecType;}
    public int[] getAiData()                    {return aiData;}
}
