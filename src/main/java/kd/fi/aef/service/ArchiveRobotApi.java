/*
 * Supplies archive statistics to the skill-data framework through pullData, which validates the
 * run context and then queries the fi database for counts. It counts all archive schemes, the
 * archive log entries inside the context's time window, and the entries in the last 30 and 90
 * days. The three figures go into a list of name/value/valueType/number maps set as the result
 * data, and the window count becomes the total count. Every log count goes through
 * getTimesBetween, so they share the same filter based on the service configuration's upload way.
 */
package kd.fi.aef.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档技能数据接口
 */
public class ArchiveRobotApi implements ISkillRunnable {

    private static final Log logger = LogFactory.getLog(ArchiveRobotApi.class);

    /**
     * All counts run against the "fi" database route.
     */
    private static  DBRoute ROUTE_FI = DBRoute.of("fi");

    @Override
    public SkillRunResult pullData(SkillRunContext runContext) {
        if (runContext == null) {
            throw new KDBizException(ResManager.loadKDString("SkillRunContext为空", "ArchiveQueryApi_0",
                    "fi-aef-formplugin", new Object[0]));
        }

        SkillRunResult skillResult = runContext.getSkillResult();
        String skillNum = runContext.getSkillNum();
        Date startTime = runContext.getStartTime();
        Date endTime = runContext.getEndTime();
        // Both bounds are required because they become the parameters of the window query; a
        // missing one fails the whole pull.
        if(startTime == null || endTime == null){
            throw new KDBizException(ResManager.loadKDString("开始时间或截止时间为空。", "ArchiveQueryApi_1",
                    "fi-aef-formplugin", new Object[0]));
        }
        //方案数量
        int schemeSize = getSchemeSize();

        //查询时间范围内的归档日志数量
        int allTimes = getTimesBetween(startTime,endTime);

        //获取30天之内
        Date date = new Date();
        Calendar now = Calendar.getInstance();
        // The calendar is moved back in steps: 30 days here, then another 60 below, so the second
        // start is 90 days before now. Both windows end at the same date, so the 90-day count
        // includes the 30-day entries.
        now.add(Calendar.DAY_OF_MONTH, -30);
        Date startDate = now.getTime();
        int thirtyTimes = getTimesBetween(startDate,date);

        //获取90天之内
        now.add(Calendar.DAY_OF_MONTH, -60);
        startDate = now.getTime();
        int ninetyTimes = getTimesBetween(startDate,date);

        //返回结构组装
        Map<String, String> schemeMap = new HashMap<>(4);
        schemeMap.put("name", ResManager.loadKDString("归档方案数量", "ArchiveQueryApi_2",
                "fi-aef-formplugin", new Object[0]));
        schemeMap.put("value", String.valueOf(schemeSize));
        // Each entry carries a fixed number code that names the metric, next to its localized
        // display name.
        schemeMap.put("valueType", "0");
        schemeMap.put("number","gdfasl");

        Map<String, String> thirtyTimesMap = new HashMap<>(4);
        thirtyTimesMap.put("name", ResManager.loadKDString("30天内归档数量", "ArchiveQueryApi_4",
                "fi-aef-formplugin", new Object[0]));
        thirtyTimesMap.put("value", String.valueOf(thirtyTimes));
        thirtyTimesMap.put("valueType", "0");
        thirtyTimesMap.put("number","30tngdsl");

        Map<String, String> ninetyTimesMap = new HashMap<>(4);
        ninetyTimesMap.put("name", ResManager.loadKDString("90天内归档数量", "ArchiveQueryApi_5",
                "fi-aef-formplugin", new Object[0]));
        ninetyTimesMap.put("value", String.valueOf(ninetyTimes));
        ninetyTimesMap.put("valueType", "0");
        ninetyTimesMap.put("number","90tngdsl");

        List<Map<String, String> > list = new ArrayList<>(4);
        list.add(schemeMap);
        list.add(thirtyTimesMap);
        list.add(ninetyTimesMap);
        skillResult.setData(list);

        skillResult.setDate(startTime);
        skillResult.setSkillNum(skillNum);
        // No failures are reported; the total count is the number of log entries in the requested
        // window, not the sum of the three figures.
        skillResult.setFailCount(0);
        skillResult.setTotalCount(allTimes);

        logger.info("ArchiveQueryApi pullData skillResult: {}", skillResult);
        return skillResult;
    }

    /**
     * 归档方案总数
     */
    private int getSchemeSize(){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) from  t_aef_archivescheme",new Object[0]);
        return executeSql(sqlBuilder);
    }

    /**
     * 查询时间范围已归档的数量
     */
    private int getTimesBetween(Date startTime,Date endTime){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) from  t_aef_archive_log where",new Object[0]);
        // Both bounds are inclusive and are bound as parameters.
        sqlBuilder.append(" fexetime >= ?", new Object[]{startTime});
        sqlBuilder.append(" and fexetime <= ?", new Object[]{endTime});
        DynamicObject serviceconfig = QueryServiceHelper.queryOne("aef_serviceconfig", "uploadway",null);
        String uploadway = serviceconfig == null ? null : serviceconfig.getString("uploadway");
        // For upload ways 3, 5 and 6 only log rows with ftype '1' are counted; other upload ways,
        // or no service config at all, count every row in the window.
        if("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)){
            sqlBuilder.append(" and ftype = '1'",new Object[0]);
        }
        return executeSql(sqlBuilder);
    }

    private int executeSql(SqlBuilder sqlBuilder){
        return DB.query(ROUTE_FI,sqlBuilder, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                // A count query without grouping always yields exactly one row, so the first
                // column of that row is the result.
                rs.next();
                return rs.getInt(1);
            }
        });
    }

}
