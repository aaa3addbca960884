/*
 * Widget provider that keeps the base layout, widget1, and behavior unchanged under its own
 * component.
 */
package biz.renretec.nevnap.provider;

public class NevnapProvider1 extends NevnapProvider {
}
