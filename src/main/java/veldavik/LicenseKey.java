/*
 * Reads and checks a license key. parseLicenseKey decrypts the key with Crypto, checks its length
 * and type code, fills in the type, customer id, YYMM expiration and user count, then checks a
 * 4-digit checksum over the first 12 characters. After a successful parse, hasExipred and
 * productVersionValid compare the stored YYMM string with the current month or a given release
 * date by plain string order.
 */
package veldavik;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseKey
{
    /**
     * A single static formatter is shared by every instance and used by hasExipred.
     */
    static private SimpleDateFormat licenseDate = new SimpleDateFormat("yyMM");

    public final static String  LICENSE_TYPE_TRIAL          = "0";
    public final static String  LICENSE_TYPE_NORMAL         = "1";
    public final static String  LICENSE_TYPE_FLOATING       = "2";
    public final static String  LICENSE_TYPE_FLOATING_TEMP  = "3";


    // The license type
    private String    licenseType;

     // The customer id
    private String    customerId;

    // The expiration date formated as YYMM
    private String    expirationDate;

    // The number of users
    private int         noUsers;


    /*
     * Decrypted key layout (16 characters):
     * 0      - License type
     * 1-3    - Customer id
     * 4-7    - Expiration date (YYMM)
     * 8-11   - Number of users
     * 12-15  - Check sum
     */

    public String getCustomerId()
    {
        return this.customerId;
    }


    public String getExpirationDate()
    {
        return this.expirationDate;
    }


    public String getLicenseType()
    {
        return this.licenseType;
    }

    public void setCustomerId(String customerId)
    {
        this.customerId = customerId;
    }

    
    public void setExpirationDate(String expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    
    public void setLicenseType(String licenseType)
    {
        this.licenseType = licenseType;
    }

    public boolean parseLicenseKey(String licenseKey)
    {
        String uncrypted = Crypto.decrypt("gM(:", licenseKey);

        // Check length
        int len = uncrypted.length();
        // Any other length rejects the key before any field is set.
        if ( len != 16 )
            return false;

        // Check the license type
        String type = uncrypted.substring(0,1);
        // Only type codes "0" to "3" are accepted; anything else returns false.
        if (type.equals(LICENSE_TYPE_FLOATING)  ||
            type.equals(LICENSE_TYPE_FLOATING_TEMP)  ||
            type.equals(LICENSE_TYPE_NORMAL)    ||
            type.equals(LICENSE_TYPE_TRIAL) )
        {
            setLicenseType(type);
        }
        else
        {
            return false;
        }

        // Contruct the data object
        setCustomerId(uncrypted.substring(1, 4));
        setExpirationDate(uncrypted.substring(4, 8));
        // A non-numeric user count becomes 0 rather than failing the parse.
        setNoUsers(string2Int(uncrypted.substring(8,12)));

        // The fields are set before the checksum check, so a key that returns false here still
        // leaves them filled in.
        String strToCheck   = uncrypted.substring(0,12);
        String checksum     = uncrypted.substring(12);

        if ( !checksum.equals(createChecksum(strToCheck)) )
        {
            return false;
        }

        return true;
    }    


    /**
     * Each character adds its code times 7, modulo 9999, padded to 4 digits; twelve '0' characters
     * (code 48) give 12*48*7 = 4032, which gives "4032".
     */
    public String createChecksum(String text)
    {
        int i;
        int sum     = 0;

        for (i = 0; i < text.length(); i++)
        {
            char val = text.charAt(i);
            sum += val*7;
        }

        int checksum = sum % 9999;

        String checkStr = toZeroString(checksum, 4);

        return checkStr;
    }


    /**
     * Left-pads with zeros up to length, for example 343 with length 4 gives "0343"; a value
     * already at or over length is returned unchanged.
     */
    private static String toZeroString(int value, int length)
    {
        // First convert to string
        String str = int2String(value);

        // Then add zeros if needed
        int len = str.length();
        int zeroLen = length - len;

        if ( zeroLen <= 0 )
            return str;

        StringBuffer zeroStr = new StringBuffer();
        for (int j = 0; j < zeroLen; j++)
        {
            zeroStr.append('0');
        }

        return zeroStr+str;
    }


    private static String int2String(int value)
    {
         String str = Integer.toString(value);

         return str;
    }


    public int getNoUsers()
    {
        return noUsers;
    }


    public void setNoUsers(int noUsers)
    {
        this.noUsers = noUsers;
    }


    public boolean hasExipred()
    {
        // The current month as YYMM, compared as a string; an expiration string that sorts before
        // it counts as expired, and the current month itself does not.
        String crrDate = licenseDate.format(new Date());

        // Needs expirationDate to be set, normally by a successful parseLicenseKey.
        if (expirationDate.compareTo(crrDate) < 0)
            return true;

        return false;
    }


    public boolean productVersionValid(String productReleaseDate)
    {
        // productReleaseDate must use the same YYMM form; a release in the expiration month itself
        // still counts as valid.
        if (this.expirationDate.compareTo(productReleaseDate) >= 0)
            return true;

        return false;
    }


    public String toString()
    {
        String strLicenseType = "";

        // The label covers codes "0", "1" and "2"; any other value, including null, is shown as
        // unknown.
        if ( "0".equals(getLicenseType()) )
        {
            strLicenseType = "trial";
        }
        else
        if ( "1".equals(getLicenseType()) )
        {
            strLicenseType = "normal";
        }
        else
        if ( "2".equals(getLicenseType()) )
        {
            strLicenseType = "floating";
        }
        else
        {
            strLicenseType = "unknown";
        }
        return "Type="+getLicenseType() + " ("+strLicenseType+")" +
                ", Customer id="+ getCustomerId() +
                ", Expiration date (YYMM)="+ getExpirationDate() +
                ", No Users="+ getNoUsers();
    }

    public static int string2Int(String s)
    {
        return string2Int(s, 0);
    }


    /**
     * Any parse failure, including a null string, returns otherwise instead of throwing.
     */
    public static int string2Int(String s, int otherwise)
    {
        int i;
        try
        {
            i = Integer.parseInt(s);
        }
        catch (Exception ex)
        {
            i = otherwise;
        }
        return i;
    }
}
