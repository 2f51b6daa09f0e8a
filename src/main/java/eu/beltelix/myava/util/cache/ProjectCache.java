package eu.beltelix.myava.util.cache;

import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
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

    /** The summary of the selected Angebot (else the first); without an Angebot only the type is set. */
    public AngebotUtil.AngebotSummary getAngebotSummary() {
        AngebotUtil.AngebotSummary summary = project.getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst()
                .or(() -> project.getAngebot().stream().findFirst())
                .map(a -> AngebotUtil.getAngebotSummary(this, a)).orElseGet(AngebotUtil.AngebotSummary::new);
        summary.typ = getInformation().getAusschreibungTyp();
        return summary;
    }

    public Precision getMassenPrecision() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Precision getMassenAmountPrecision() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Preisanalyse2 getPreisanalyseDefaults() {
        throw new UnsupportedOperationException("not written yet");
    }
}
