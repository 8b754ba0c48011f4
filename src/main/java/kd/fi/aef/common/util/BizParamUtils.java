/*
 * Builds a map from bill type to archive-org field name by looking up SysParamConfig under the key
 * prefix plus the bill type. A type whose value is unset or blank is left out, so the result can
 * be smaller than the input, and an empty input gives an empty map.
 */
package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 业务参数：单据类型对应的归档组织字段，取系统参数 fi.aef.archiveorgfield.单据类型；未配置的单据类型不在结果中
 */
public class BizParamUtils {

    public static Map<String, String> getBillType2ArchiveOrgCfgFieldMap(Set<String> billTypes) {
        Map<String, String> fields = new HashMap<>(billTypes.size());
        for (String billType : billTypes) {
            String field = SysParamConfig.get("fi.aef.archiveorgfield." + billType);
            // SysParamConfig.get already turns blank values into null and trims the rest.
            if (field != null) {
                fields.put(billType, field);
            }
        }
        return fields;
    }
}
