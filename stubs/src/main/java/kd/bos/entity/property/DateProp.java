// Stand-in of the platform API (kd.bos.*) for this project: a date field (a date-time field without the time).
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
