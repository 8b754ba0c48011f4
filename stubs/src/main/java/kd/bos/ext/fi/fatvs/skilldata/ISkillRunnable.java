// Stand-in of the platform API (kd.bos.*) for this project: a skill-data service that the platform calls.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext runContext);
}
