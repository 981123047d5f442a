package unnamed;

public final class MainMenuScreen extends MenuScreen2
{
}
