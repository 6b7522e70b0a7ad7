package gui.fx.generation;

/**
 * The controller of a JavaFX window; only kept by the handler.
 */
public class MainController {
}
