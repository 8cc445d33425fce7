/*
 * Orders RechargeRecord objects by their date strings, parsed as day-month-year with 24-hour time,
 * oldest first. If either date fails to parse, the pair compares equal and the parse error is only
 * printed.
 */
package recharge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public final class DateComparator implements Comparator
{
    private Date getDate(final RechargeRecord rs)
    {
        Date date=null;
        final SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try{ date=sdf.parse(rs.date); }
        catch(final ParseException e){ e.printStackTrace(); }
        return date;
    }

    @Override
    public final int compare(final Object obj1,final Object obj2)
    {
        final RechargeRecord r1=(RechargeRecord)obj1;
        final RechargeRecord r2=(RechargeRecord)obj2;
        Date d1=null,d2=null;
        d1=getDate(r1);
        if(d1!=null)
        {
            d2=getDate(r2);
            if(d2!=null)
                return d1.compareTo(d2);
        }
        return 0;
    }
}
