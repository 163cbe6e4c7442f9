import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Cartridge ROM and on-board RAM, mapped into the 64K address space through bank switching.
 */
public final class CartridgeMemory
{
    private Vdp host;
    private byte[][] romBanks;
    private byte[][] ramBanks;
    private byte[][] currentBanks;
    private boolean writeProtected;
    private int ramBank;
    private int bankCount;



    /**
     * Constructor.
     * @param h The host notified of the loaded cartridge type.
     */
    public CartridgeMemory (Vdp h)
    {
        host = h;
        currentBanks = new byte[4][16384];
        ramBanks = new byte[2][16384];
        romBanks = new byte[4][16384];
        // Two ROM banks until a ROM is loaded; load replaces bankCount and romBanks.
        bankCount = 2;

        reset();
    }

    public void reset()
    {
        ramBank = 0;
        writeProtected = true;

        if (romBanks != null)
        {
            currentBanks[0] = romBanks[0];
            currentBanks[1] = romBanks[1 % bankCount];
        }
    }



    /**
     * Write a byte into contiguous memory.
     * @param addr The 0-based address to write the byte to.
     * @param a The byte to write.
     */
    public void write(int addr, int a)
    {
        // The lower 32K is ROM, so writes there are dropped.
        if (addr < 32768)
        {
            return;
        }
        else if (addr < 49152)
        {
            if (!writeProtected)
            {
                currentBanks[2][addr - 32768] = (byte) a;
            }
        }
        else if (addr < 57344)
        {
            // The offset of 40960 maps 0xC000-0xDFFF to the upper half of slot 3. Its lower half
            // is reached through the 0xE000 mirror.
            currentBanks[3][addr - 40960] = (byte) a;
        }
        else if (addr < 65532)
        {
            // Writes from 0xE000 up to the control registers land in slot 3 at its lower half.
            currentBanks[3][addr - 49152] = (byte) a;
        }
        else if (addr < 65536)
        {
            // The last four addresses are bank registers. writeControl also stores the byte in
            // RAM, so reads see the value written.
            writeControl(addr, a);
        }
    }

    /**
     * Read an unsigned byte from a location in contiguous memory.
     * @param addr The 0-based address to read the byte from.
     * @return The unsigned byte read.
     */
    public int readUnsigned(int addr)
    {
        // The first 1K always reads from ROM bank 0, whatever bank slot 0 holds.
        if (addr < 1024)
        {
            return romBanks[0][addr] & 0xFF;
        }
        else if (addr < 16384)
        {
            return currentBanks[0][addr] & 0xFF;
        }
        else if (addr < 32768)
        {
            return currentBanks[1][addr - 16384] & 0xFF;
        }
        else if (addr < 49152)
        {
            return currentBanks[2][addr - 32768] & 0xFF;
        }
        else if (addr < 57344)
        {
            return currentBanks[3][addr - 40960] & 0xFF;
        }
        else if (addr < 65536)
        {
            return currentBanks[3][addr - 49152] & 0xFF;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Read a byte from a location in contiguous memory.
     * @param addr The 0-based address block to read the byte from.
     * @return The signed byte read.
     */
    public int read(int addr)
    {
        if (addr < 1024)
        {
            return romBanks[0][addr];
        }
        else if (addr < 16384)
        {
            return currentBanks[0][addr];
        }
        else if (addr < 32768)
        {
            return currentBanks[1][addr - 16384];
        }
        else if (addr < 49152)
        {
            return currentBanks[2][addr - 32768];
        }
        else if (addr < 57344)
        {
            return currentBanks[3][addr - 40960];
        }
        else if (addr < 65536)
        {
            return currentBanks[3][addr - 49152];
        }
        else
        {
            return 0;
        }
    }

    /**
     * Read a word as little endian from contiguous memory.
     * @param addr The 0-based address to read the word from.  Reads over block boundaries.
     * @return The little-endian word read.
     */
    public int readWord(int addr)
    {
        // Two reads are combined low byte first. The high byte at addr+1 may fall in a different
        // slot.
        return (readUnsigned(addr + 1) << 8) + readUnsigned(addr);
    }



    /**
     * Process bank switching.
     * @param addr The address of the write.
     * @param a The data being written.
     */
    private void writeControl(int addr, int a)
    {
        switch (addr)
        {
            case 65532:
                // Bit 3 enables cartridge RAM in slot 2 and bit 2 picks which of the two RAM
                // banks.
                if ((a & 8) == 8)
                {
                    writeProtected = false;
                    if ((a & 4) == 4)
                    {
                        currentBanks[2] = ramBanks[1];
                        ramBank = 1;
                    }
                    else
                    {
                        currentBanks[2] = ramBanks[0];
                        ramBank = 0;
                    }
                }
                else
                {
                    writeProtected = true;
                    // slot 2 returns to the ROM bank last written to 0xFFFF
                    currentBanks[2] = romBanks[(currentBanks[3][16383] & 0xFF) % bankCount];
                }
                break;

            case 65533:
                // The modulo wraps the bank number into the loaded ROM.
                currentBanks[0] = romBanks[a % bankCount];
                break;

            case 65534:
                currentBanks[1] = romBanks[a % bankCount];
                break;

            case 65535:
                if (writeProtected)
                {
                    // While RAM is enabled, slot 2 stays on RAM, and a ROM bank write only updates
                    // the register byte.
                    currentBanks[2] = romBanks[a % bankCount];
                }
                else
                {
                    currentBanks[2] = ramBanks[ramBank];
                }
                break;
        }

        // Controls at 65532..65535 map to offsets 16380..16383 of system RAM.
        currentBanks[3][addr - 49152] = (byte) a;
    }



    /**
     * Load a SMS ROM.
     * @param u The absolute URL location of an SMS ROM.
     * @return True if the ROM was successfully installed, false otherwise.
     */
    public boolean load(URL u)
    {
        int fileLength = 0;

        BufferedInputStream bufferedInputStream;
        ZipInputStream zipInputStream;
        ZipEntry zipEntry;

        try
        {
            // Get length of downloaded file
            URLConnection urlConnection = u.openConnection();
            // Can be -1 when the server gives no length; that case is rejected further down.
            fileLength = urlConnection.getContentLength();

            // Open a stream just to get file length.
            urlConnection.getInputStream().close();

            bufferedInputStream = new BufferedInputStream(u.openStream());
            // A second independent stream, used only when the URL names a zip. Both streams are
            // opened for every URL.
            zipInputStream = new ZipInputStream(u.openStream());
        }
        catch (Exception e)
        {
            System.out.println("Error - Problem opening URL : ");
            System.out.println(e.getMessage());
            return false;
        }

        // if url is a zip file, analyze zip file entries
        String extension = getExtension(u.toString());
        boolean err = false;
        // The host is told the machine type before the ROM data is read. Extensions other than
        // sms, gg and zip still load, with no type chosen.
        if (extension.equals("sms"))
        {
            host.selectMasterSystem();
        }
        else if (extension.equals("gg"))
        {
            host.selectGameGear();
        }
        else if (extension.equals("zip"))
        {
            try
            {
                boolean done = false;
                zipEntry = zipInputStream.getNextEntry();

                while (zipEntry != null && done == false)
                {
                    extension = getExtension(zipEntry.getName());
                    if (extension.equals("sms") || extension.equals("gg"))
                    {
                        if (extension.equals("sms"))
                        {
                            host.selectMasterSystem();
                        }
                        else
                        {
                            host.selectGameGear();
                        }

                        done = true;
                        // Only the first .sms or .gg entry is used. getSize can be -1 when the zip
                        // does not record a size, which fails the length check.
                        fileLength = (int) zipEntry.getSize();
                        bufferedInputStream = new BufferedInputStream(zipInputStream);
                    }
                    else
                    {
                        zipInputStream.closeEntry();
                        zipEntry = zipInputStream.getNextEntry();
                    }
                }

                if (done == false)
                {
                    System.out.println("Error - No valid files found in zip file.");
                    err = true;
                }
            }
            catch (IOException e)
            {
                System.out.println("Error - Error in Zip File.");
                err = true;
            }
        }

        // if error flag set, exit stage left
        if (err)
        {
            return false;
        }

        // check for valid file length
        if (fileLength < 0)
        {
            return false;
        }

        try
        {
            // compute file size
            // skip a 512 byte header when the size is not a multiple of 1K
            if (fileLength % 1024 != 0)
            {
                // Example: 262656 bytes is 256K plus a 512-byte header, leaving 16 banks.
                bufferedInputStream.skip(512);
                fileLength = fileLength - 512;
            }

            // allocate rom memory, a part bank counting as a whole one; the ROM in use stays
            // until the new one is read
            int banks = (fileLength + 16383) / 16384;
            byte[][] rom = new byte[banks][16384];

            // read the rest of the bytes
            for (int i = 0; i < fileLength; i = i + 16384)
            {
                // readNBytes reads on until the bank is full or the data ends.
                bufferedInputStream.readNBytes(rom[i / 16384], 0, 16384);
            }

            // close input streams
            zipInputStream.close();
            bufferedInputStream.close();

            currentBanks[0] = rom[0];
            // a ROM of one bank shows it in slot 1 too
            currentBanks[1] = rom[1 % banks];
            romBanks = rom;
            bankCount = banks;

            return true;
        }
        catch (Exception e)
        {
            System.out.println("Error - File cannot be read or is corrupt");
            return false;
        }
    }

    /**
     * Get filename extension
     * @param f Filename
     * @return a lower cased extension
     */
    private String getExtension(String f)
    {
        String ext = "";
        int i = f.lastIndexOf('.');

        // A leading dot or a trailing dot gives no extension.
        if (i > 0 && i < f.length() - 1)
        {
            ext = f.substring(i + 1).toLowerCase();
        }
        return ext;
    }

}
