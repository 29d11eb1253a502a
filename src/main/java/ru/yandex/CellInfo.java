/*
 * Takes a snapshot of the current cell and mobile network codes from TelephonyManager when
 * constructed; collect is the public way to build one. Fields keep -1 or empty strings when a
 * value is unavailable.
 */
package ru.yandex;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public final class CellInfo
{
    public int cellId = -1;
    public int lac = -1;
    public String mnc = "";
    public String mcc = "";

    CellInfo(Context context)
    {
        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLoc = telephony.getCellLocation();

        // Only a GSM location supplies cell id and area code; other kinds leave both at -1.
        if (cellLoc instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLoc = (GsmCellLocation)cellLoc;

            cellId = gsmCellLoc.getCid();
            lac = gsmCellLoc.getLac();
        }

        String operator = telephony.getNetworkOperator();

        // The first three characters are taken as mcc and the rest as mnc, e.g. "25001" gives mcc
        // "250" and mnc "01".
        if ((operator != null) && (operator.length() >= 3)) {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3);
        }
    }

    public static CellInfo collect(Context context)
    {
        return new CellInfo(context);
    }
}
