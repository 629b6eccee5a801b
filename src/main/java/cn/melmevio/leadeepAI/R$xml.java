package cn.melmevio.leadeepAI;

/**
 * XML resource ID holder. It declares no fields.
 */
public final class R$xml {
}
