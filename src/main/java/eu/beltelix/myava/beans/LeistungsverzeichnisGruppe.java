/*
 * A plain data holder for one summary row of the Leistungsverzeichnis: descriptions in German and
 * Italian and three totals, one per pricing type (measured, lump-sum, safety). It computes
 * nothing; every field is null until a caller sets it, and the getters return exactly what was
 * set.
 */
package eu.beltelix.myava.beans;

import java.math.BigDecimal;

/**
 * One summary row of the Leistungsverzeichnis: totals per Leistung type of a group.
 */
public class LeistungsverzeichnisGruppe {

    private String beschreibungDe;
    private String beschreibungIt;
    /**
     * The three totals are independent values; no overall total is derived from them here.
     */
    private BigDecimal aufMassPreis;
    private BigDecimal pauschalPreis;
    private BigDecimal sicherheitsPreis;

    public void setBeschreibungDe(String beschreibungDe) {
        this.beschreibungDe = beschreibungDe;
    }

    public void setBeschreibungIt(String beschreibungIt) {
        this.beschreibungIt = beschreibungIt;
    }

    public void setAufMassPreis(BigDecimal aufMassPreis) {
        this.aufMassPreis = aufMassPreis;
    }

    public void setPauschalPreis(BigDecimal pauschalPreis) {
        this.pauschalPreis = pauschalPreis;
    }

    public void setSicherheitsPreis(BigDecimal sicherheitsPreis) {
        this.sicherheitsPreis = sicherheitsPreis;
    }

    public String getBeschreibungDe() {
        return beschreibungDe;
    }

    public String getBeschreibungIt() {
        return beschreibungIt;
    }

    public BigDecimal getAufMassPreis() {
        return aufMassPreis;
    }

    public BigDecimal getPauschalPreis() {
        return pauschalPreis;
    }

    public BigDecimal getSicherheitsPreis() {
        return sicherheitsPreis;
    }
}
