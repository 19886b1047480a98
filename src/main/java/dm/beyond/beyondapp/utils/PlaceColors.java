/*
 * Fixed palette of place colors, each constant carrying a lowercase key returned by colorName();
 * the key differs from the constant name, e.g. AzulEscuro gives "darkblue".
 */
package dm.beyond.beyondapp.utils;

public enum PlaceColors {
    Amarelo("yellow"),
    Laranja("orange"),
    Vermelha("red"),
    Rosa("pink"),
    Roxo("purple"),
    AzulEscuro("darkblue"),
    AzulClaro("lightblue"),
    VerdeClaro("lightgreen"),
    VerdeEscuro("darkgreen"),
    Grey3("grey3"),
    Grey5("grey5");

        PlaceColors(String colorName) {
            this.colorName = colorName;
        }

        private final String colorName;

        public String colorName(){
        return colorName;
    }
}
