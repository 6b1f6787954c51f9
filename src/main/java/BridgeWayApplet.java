/*
 * Implements a Modbus TCP client applet for a device's input and output data areas. init opens one
 * socket to port 502 on the device host. The public methods map a byte address to a 16-bit
 * register and call ReadModbusData (function 3) or WriteModbusData (function 16). Both of those
 * are synchronized, so each request and its reply finish before the next request starts. Failures
 * come back as -1 or false rather than exceptions.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.Socket;

public class BridgeWayApplet extends Applet 
{
    private String strInfo = "BridgeWay Utility Applet";
    private String strVersion = "1.01";
    private String deviceURL;
    /**
     * These stay null if init fails to connect, so later calls throw inside their try blocks and
     * report failure.
     */
    private Socket modbusSocket = null;
    private OutputStream modbusos = null;
    private BufferedInputStream modbusis = null;

    public BridgeWayApplet()
    {
        // Static handle to the most recently constructed instance.
        selfRef    = this;
    }
       
    // "url" : the device's URL, if not specified, then use the current host
    public void init() 
    {
        String url = getParameter("url");
        if (url == null)
        {
            // Falls back to the host the applet was loaded from.
            deviceURL = getCodeBase().getHost();
        }
        else
        {
            deviceURL = url;        
        }
            
        try 
        {
            // open modbus socket
            modbusSocket = new Socket(deviceURL, 502);
            // A reply that stalls beyond 5000 ms throws a timeout, which the read loops turn into
            // a false result.
            modbusSocket.setSoTimeout(5000);
    	    modbusos = modbusSocket.getOutputStream();
	        modbusis = new BufferedInputStream(modbusSocket.getInputStream());
        }
        catch (Exception e) {
        }
    }

    public void destroy()
    {
        try {
            modbusSocket.close();
        }
        catch (Exception e){
        }
    }
    
    // read object data via modbus
    private synchronized boolean ReadModbusData(int dev, int regno, int count, int[] regs)
    {
        int c;
        int cx;
        int i;
		byte obuf[] = new byte[261];
		
		try 
        {
            // Transaction and protocol identifiers are zero; the length field is 6, counting unit
            // id, function, address and quantity bytes.
            for (i=0; i<4; i++) {obuf[i] = 0;}
            obuf[6] = (byte)dev;
            obuf[7] = 3;
            obuf[8] = (byte)(regno>>8);
            obuf[9] = (byte)(regno&0xff);
            obuf[10] = 0;
            obuf[11] = (byte)count;

            obuf[4] = 0;
            obuf[5] = 6;
    		modbusos.write(obuf, 0, 12);
	    }
        catch (Exception e)
        {
            return false;
        }

        try 
        {
            // read until the header and the announced length have arrived
            for (c = modbusis.read(obuf, 0, 261); (c<7)||(c<(0xff&obuf[5])+6); c+=cx)
            {
                cx = modbusis.read(obuf, c, 261-c);
                if (cx <= 0) break;
            }
            // A valid reply is 7 header bytes, function, byte count and 2*count data bytes, so
            // 9+2*count.
            if ((c == 9+count*2)&&(obuf[7] == 3))
            {
                for(i=0; i<count; i++)
                {
                    // Registers are big-endian; the masks stop the signed bytes from
                    // sign-extending.
                    regs[i] = ((obuf[9+2*i]<<8)&0xff00)|(obuf[10+2*i]&0xff); 
                }
            }
            else
            {
                for (i=0; i<32; i++)
                {
                    System.out.println("Index "+i+"="+obuf[i]);
                }
                return false;
            }
	    }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    // write object data via modbus
    synchronized boolean WriteModbusData(int dev, int regno, int count, int[] regs)
    {
        int c;
        int cx;
        int i;

	    try 
	    {
           byte obuf[] = new byte[261];
            
    	    for (i=0; i<4; i++) {obuf[i] = 0;}
            obuf[6] = (byte)dev;
            obuf[7] = 16;
            obuf[8] = (byte)(regno>>8);
            obuf[9] = (byte)(regno&0xff);
            obuf[10] = 0;
            // Here count is a byte count, so the register quantity is count/2, e.g. 2 bytes give 1
            // register.
            obuf[11] = (byte)(count/2);
            obuf[12] = (byte)count;
            for (i=0; i< count; i++)
            {
       	        // Each regs element supplies one byte, its low 8 bits.
       	        obuf[13+i] = (byte)regs[i];
            }
            obuf[4] = 0;
            // Length counts unit id, function, address, quantity and byte count (7) plus the data
            // bytes.
            obuf[5] = (byte)(7+count);
    		modbusos.write(obuf, 0, 13+count);
    	    // The reply is consumed so it does not confuse the next transaction; its content is
    	    // not checked.
    	    for (c = modbusis.read(obuf, 0, 261); (c<7)||(c<(0xff&obuf[5])+6); c+=cx)
		    {
                cx = modbusis.read(obuf, c, 261-c);
                if (cx <= 0) break;
            }
        }
	    catch (Exception e)
	    {
            return false;
        }

        return true;
    }
    
    public String GetInfo()
    {
        return strInfo;
    }
    
    public String GetVersion()
    {
        return strVersion;
    }
    
    public int ReadInArea(int adr)
    {
        int respdata[] = new int[1];
        
        // adr is a byte address 0..1023, and two bytes share a register, e.g. adr 5 reads register
        // 2.
        if (adr < 0 || adr >= 1024)
        {
            return -1;
        }
        else if (ReadModbusData(0,adr/2,1,respdata) == true)
        {
            return respdata[0];
        }
        else
        {
            return -1;
        }
    }

    public int ReadOutArea(int adr)
    {
        int respdata[] = new int[1];
        
        if (adr < 0 || adr >= 1024)
        {
            return -1;
        }
        else if (ReadModbusData(0,adr/2+1024,1,respdata) == true)
        {
            return respdata[0];
        }
        else
        {
            return -1;
        }
    }

    public boolean WriteOutArea(int adr, int data)
    {
        int reqdata[] = new int[2];
        
        if (adr < 0 || adr >= 1024)
        {
            return false;
        }
        else
        {
            // Splits the low 16 bits into high and low bytes, e.g. 0x1234 becomes 0x12 and 0x34.
            reqdata[0] = (data & 0xffff) / 256;
            reqdata[1] = (data & 0xff);
            if (WriteModbusData(0,adr/2+1024,2,reqdata) == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }    
    }
    
    public static BridgeWayApplet selfRef = null;
    
};
