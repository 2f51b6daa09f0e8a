package eu.beltelix.myava.util.cache;

import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.ProjectUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Caching wrapper around a live Project.
 */
public class ProjectCache {

    /** Number of decimal places of quantities. */
    public enum Precision {
        PRECISION_2(2), PRECISION_4(4), PRECISION_8(8);

        public final int precision;

        Precision(int precision) {
            this.precision = precision;
        }
    }

    private final Project project;

    public ProjectCache(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public Information getInformation() {
        return ProjectUtil.getInformation(project);
    }

    public Project.Abrechnung getAbrechnung() {
        return ProjectUtil.getAbrechnung(project);
    }

    public List<LeistungPosition> getLeistungenAllSorted() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<LeistungPosition> getLeistungenAllSortedAbrechnung() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<LeistungPosition> getLeistungenAllMergedAndSorted() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<LeistungPosition> getLeistungenAllMergedAndSorted(LeistungTyp typ) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map<LeistungPositionUtil.LeistungUID, String> getLeistungenAllMergedAndSortedNumbers() {
        throw new UnsupportedOperationException("not written yet");
    }

    public BigDecimal getSumAllMergedSorted() {
        throw new UnsupportedOperationException("not written yet");
    }

    public AngebotUtil.AngebotSummary getAngebotSummary() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Precision getMassenPrecision() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Precision getMassenAmountPrecision() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The template of a price analysis row added by hand: Masse 1. */
    public Preisanalyse2 getPreisanalyseDefaults() {
        Preisanalyse pa = new Preisanalyse();
        pa.setMasse("1");
        return new Preisanalyse2(pa, null);
    }
}
