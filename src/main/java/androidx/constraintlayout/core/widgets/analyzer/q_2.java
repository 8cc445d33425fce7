package androidx.constraintlayout.core.widgets.analyzer;

public final class q_2 {
}
