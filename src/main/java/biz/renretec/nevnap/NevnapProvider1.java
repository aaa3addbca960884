package biz.renretec.nevnap;

/**
 * Uses the default widget1 layout from NevnapProvider.
 */
public class NevnapProvider1 extends NevnapProvider {
}
