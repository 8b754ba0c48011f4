// Stand-in of the platform API (kd.bos.*) for this project: an amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
