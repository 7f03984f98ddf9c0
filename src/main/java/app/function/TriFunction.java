/*
 * Declares a function of three arguments that returns R and also extends m9.c_2<R>.
 */
package app.function;

public interface TriFunction<P1,P2,P3,R> extends m9.c_2<R> {
    R apply(P1 p1, P2 p2, P3 p3);
}
