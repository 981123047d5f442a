/*
 * Adds no members; it only inherits GameConfig's static timing values and music tables.
 */
package unnamed;

public final class MainMenuScreen extends GameConfig
{
}
