// Stand-in of the platform API (kd.bos.*) for this project: the result of a skill-data run.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SkillRunResult {
    private Date date;
    private String skillNum;
    private int totalCount;
    private int failCount;
    private List<Map<String, String>> data;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SkillRunResult{date=" + date + ", skillNum=" + skillNum + ", totalCount=" + totalCount
                + ", failCount=" + failCount + ", data=" + data + "}";
    }
}
