package galtavo.lang;

/** Something may be demanding or not consolidation */
public interface IVolatile {
    boolean isVolatile();
    boolean isConsolided();
    void consolide();
    IVolatile consolided();
}
