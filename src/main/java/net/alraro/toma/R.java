package net.alraro.toma;

/**
 * Contiene las referencias a los recursos definidos en la aplicación.
 * Durante la ejecución se referenciará a los recursos por sus nombres,
 * a través de estas constantes.
 */

public final class R {

    private R() { }

    
    public static final class drawable {
        
        private drawable() { }

        public static int triskel = 0x7f040013;
    }

   
    public static final class mipmap {
        
        private mipmap() { }

        public static int ic_launcher = 0x7f080000;
    }

    
    public static final class string {
        
        private string() { }

        
        public static int nombre_app = 0x7f090054;

    }
}
