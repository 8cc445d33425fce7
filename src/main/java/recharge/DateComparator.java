package recharge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public final class DateComparator implements Comparator
{
    private Date getDate(final DateComparator rs)
    {
        Date date=null;
        final SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try{ date=sdf.parse(null); }
        catch(final ParseException e){ e.printStackTrace(); }
        return date;
    }

    @Override
    public final int compare(final Object obj1,final Object obj2)
    {
        final DateComparator r1=(DateComparator)obj1;
        final DateComparator r2=(DateComparator)obj2;
        Date d1=null,d2=null;
        d1=getDate(r1);
        if(d1!=null)
        {
            d2=getDate(r2);
            if(d2!=null)
                throw null;
        }
        return 0;
    }
}
