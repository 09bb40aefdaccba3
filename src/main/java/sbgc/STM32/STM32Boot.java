/*
 * Drives an STM32 serial bootloader over an IDataPort. init sets up the port, drains stale input
 * and performs the 0x7F handshake, so the other commands assume it has run. Each public command
 * sends an opcode byte followed by its complement and waits for ACK. Where a command takes
 * arguments, it sends them with an XOR checksum and waits for a second ACK. The stored receive
 * timeout is shared state: setTimeout applies it, and the erase calls raise the timeout only while
 * waiting for the erase reply and then reapply it.
 */
package sbgc.STM32;

import sbgc.service.IDataPort;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.Log;

public class STM32Boot {
	
    final IDataPort port;

    static final Log logger = Log.getLogger(STM32Boot.class.getName());
    
    /**
     * Default reply wait in ms; the two longer values are for slow operations, and only the erase
     * value is used in this class.
     */
    public static final int STM32_TIMEOUT_MS = 3000;
    public static final int STM32_INFINITE_TIMEOUT_MS = 60000;
    public static final int STM32_ERASE_FLASH_TIMEOUT_MS = 15000;
    
    // start address of flash memory in STM32 controllers
    public static final int STM32_FLASH_START_ADDRESS = 0x08000000;
    /**
     * Bytes per write chunk; write_flash sends each chunk as a length byte plus up to this many
     * data bytes.
     */
    public static final int WRITE_BUF_SIZE = 192;
    
    public static final byte CMD_GET_VER               = (byte)0x00;
    public static final byte CMD_GET_ID                = (byte)0x02;
    public static final byte CMD_READ_FLASH            = (byte)0x11;
    public static final byte CMD_GO                    = (byte)0x21;
    public static final byte CMD_WRITE_FLASH           = (byte)0x31;
    public static final byte CMD_ERASE_FLASH           = (byte)0x43;
    public static final byte CMD_EXTENDED_ERASE_FLASH  = (byte)0x44;
    public static final byte CMD_WRITE_UNPROTECT       = (byte)0x73;
    public static final byte CMD_INIT                  = (byte)0x7F;

    public static final byte STM32_ACK                 = (byte)0x79;
    public static final byte STM32_NACK                = (byte)0x1F;
    
    
    /**
     * Last timeout set through setTimeout, so the erase calls can restore it after their longer
     * wait.
     */
    int timeout = STM32_TIMEOUT_MS;
        
    public STM32Boot(IDataPort port)
    {
        this.port = port;
    }
    
    public void init() throws Exception
    {
        port.configure(115200, 2);
        // A 1 ms timeout makes read return -1 almost at once when nothing is pending, so the flush
        // loop ends once old bytes are drained.
        port.enableReceiveTimeout(1);
        while(port.read() != -1); // flush
        
        // Restores the normal reply wait before the handshake, replacing the 1 ms flush timeout.
        setTimeout(STM32_TIMEOUT_MS);
        bootloader_connect();
    }
    
    
    public void setTimeout(int timeout_ms)  throws Exception
    {
        timeout = timeout_ms;
        port.enableReceiveTimeout(timeout);
    }
    
    
    /**
     * Sends the sync byte; one stray non-ACK byte is tolerated by reading a second reply. NACK
     * means rejected, and -1 (timeout) means no reply.
     */
    void bootloader_connect()  throws Exception
    {
        byte[] data = {CMD_INIT};
        port.sendData(data, 0, data.length );
        
        int res = port.read();
        if(res != -1 && res != STM32_ACK)
        {
            res = port.read(); // try again
        }

        if(res == STM32_ACK)
            logger.debug("Bootloader initialization OK");
        else if(res == STM32_NACK)
            throw new Exception("Bootloader initialization error");
        else
            throw new Exception("No answer from bootloader");

    }

    
    void send_command(byte cmd) throws Exception
    {
        // The bootloader expects each opcode followed by its bitwise complement, e.g. 0x31 is sent
        // as 0x31, 0xCE.
        byte data[] = {(byte)(cmd & 0xFF), (byte)((~cmd) & 0xFF) };
        port.sendData(data, 0, data.length);
    }

    void check_response(byte expect) throws Exception
    {
        int res = port.read();
        if(res == -1)
            throw new Exception("Timeout waiting answer from bootloader!");
        if(res != expect)
            throw new Exception("Unexpected answer: 0x" + Integer.toHexString(res));
    }

    int read_byte() throws Exception
    {
        int res = port.read();
        if(res == -1)
            throw new Exception("Timeout waiting answer from bootloader!");
        // Masks to 0..255 so callers can combine bytes without sign extension.
        return res & 0xFF;
    }
    
    void send_data_and_checksum(byte[] data, int length) throws Exception
    {
        // The checksum is the XOR of all sent bytes, e.g. address 0x08000000 goes as 08 00 00 00
        // 08.
        byte buf[] = new byte[length + 1];
        byte cs = 0;
        for(int i = 0; i < length; i++)
        {
            cs ^= data[i];
            buf[i] = data[i];
        }
        buf[length] = cs;
        port.sendData(buf, 0, buf.length);
    }
    
    void send_address(int address) throws Exception
    {
        // Big-endian: most significant byte first.
        byte data[] = {(byte)((address >> 24) & 0xFF), (byte)((address >> 16) & 0xFF), (byte)((address >> 8) & 0xFF), (byte)(address & 0xFF) };
        send_data_and_checksum(data, data.length);
    }
    
    
    public int get_version()  throws Exception
    {
        int ver = 0;
        
        logger.trace("Sending CMD_GET_VER..");
        send_command(CMD_GET_VER);
        check_response(STM32_ACK);
        
        // The reply is a count N, then N+1 bytes; only the first is decoded and the rest are
        // drained. E.g. 0x31 becomes (0x30<<4)|0x1 = 0x301.
        int total = read_byte() ;
        for(int i = 0; i < total + 1; i++)
        {
            int tmp = read_byte();
            if( i == 0 )
                ver = ( ( tmp & 0xF0 ) << 4 ) | ( tmp & 0x0F );
        }
        check_response(STM32_ACK);
                
        return ver;
    }
    
    public int get_chip_id()  throws Exception
    {
        logger.trace("Sending CMD_GET_ID..");
        
        send_command(CMD_GET_ID);
        check_response(STM32_ACK);
        
        // The count byte must be 1, meaning exactly two ID bytes follow.
        check_response((byte)1);
        int id_h = read_byte();
        int id_l = read_byte();
        
        check_response(STM32_ACK);
        return ( id_h << 8 ) | id_l ;
    }
    
    
    public void write_unprotect() throws Exception
    {
        logger.trace("Sending CMD_WRITE_UPROTECT..");
        send_command(CMD_WRITE_UNPROTECT);
        check_response(STM32_ACK);
        
        // Unprotect acknowledges twice; after the pause, the sync handshake is run again before
        // further commands.
        check_response(STM32_ACK);
        Thread.sleep(200);
        bootloader_connect();
    }
    
    public void erase_flash() throws Exception
    {
        logger.trace("Sending CMD_ERASE_FLASH..");
        send_command(CMD_ERASE_FLASH);
        check_response(STM32_ACK);
        // Global erase selector 0xFF followed by its complement 0x00.
        byte data[] = {(byte)0xFF, 0x00};
        port.sendData(data, 0, data.length);
        check_response(STM32_ACK);
    }

    
    public void erase_pages(int[] pages) throws Exception
    {
        throw new Exception("Operation is not yet implemented!");
    }
    
    
    public void extended_erase_flash()  throws Exception
    {
        logger.trace("Sending CMD_EXTENDED_ERASE_FLASH..");
        send_command(CMD_EXTENDED_ERASE_FLASH);
        check_response(STM32_ACK);
        // Erase code 0xFFFF plus its XOR checksum: FF ^ FF = 00.
        byte data[] = {(byte)0xFF, (byte)0xFF, 0x00};
        port.sendData(data, 0, data.length);
        
        // Erasing can take much longer than a normal reply, so the wait is stretched only for this
        // ACK.
        port.enableReceiveTimeout(STM32_ERASE_FLASH_TIMEOUT_MS);
        check_response(STM32_ACK);
        port.enableReceiveTimeout(timeout);
    }
    
    public void extended_erase_pages(int[] pages) throws Exception
    {
        logger.trace("Sending CMD_EXTENDED_ERASE_FLASH..");
        send_command(CMD_EXTENDED_ERASE_FLASH);
        check_response(STM32_ACK);
        
        byte[] data = new byte[2 + (pages.length*2)];
        // Count minus one, then each page number, all big-endian. E.g. pages {5,6} send 00 01 00
        // 05 00 06, and the checksum is 0x02.
        data[0] = (byte)((pages.length - 1 >> 8) & 0xFF); // number of pages - 1
        data[1] = (byte)((pages.length - 1) & 0xFF);
        for(int i = 0; i < pages.length; i++)  // page numbers
        {
            data[i*2 + 2] = (byte)((pages[i] >> 8) & 0xFF);
            data[i*2 + 3] = (byte)(pages[i] & 0xFF);
        }
        send_data_and_checksum(data, data.length);
        
        port.enableReceiveTimeout(STM32_ERASE_FLASH_TIMEOUT_MS);
        check_response(STM32_ACK);
        port.enableReceiveTimeout(timeout);
    }

    
    
    public void write_flash(byte[] data, int address, IProgressListener progressListener) throws Exception
    {
        logger.debug("Writing FLASH " + data.length + " bytes starting at 0x" + Integer.toHexString(address) + "..");
        
        byte buf[] = new byte[WRITE_BUF_SIZE + 1];

        for(int pos = 0; pos < data.length; pos += WRITE_BUF_SIZE)
        {
            // E.g. 400 bytes split into chunks of 192, 192 and 16, with length bytes 191 and 15.
            int len = Math.min(data.length - pos, WRITE_BUF_SIZE);
            buf[0] = (byte)((len - 1) & 0xFF);
            for(int i = 0; i < len; i++)
            {
                buf[i+1] = data[pos + i];
            }

            logger.trace("Sending CMD_WRITE_FLASH (0x" + Integer.toHexString(address) + ", " + len + ")..");
            send_command(CMD_WRITE_FLASH);
            check_response(STM32_ACK);
            send_address(address);
            check_response(STM32_ACK);
            // The checksum covers the length byte as well as the data.
            send_data_and_checksum(buf, len + 1);
            check_response(STM32_ACK);
            
            if(progressListener != null)
                progressListener.onProgressChange((pos + len)*100/data.length);
            
            // Each chunk lands right after the previous one, so the address advances by the bytes
            // just written.
            address += len;
        }
    }
    
    
    /**
     * Execute the program from the specified address
     */
    public void go_cmd(int address) throws Exception
    {
        logger.debug("Executing program at address 0x" + Integer.toHexString(address) + "..");
        // Same two-ACK pattern as a write; no further reply is read after the address is
        // acknowledged.
        send_command(CMD_GO);
        check_response(STM32_ACK);
        send_address(address);
        check_response(STM32_ACK);
    }
    
}
