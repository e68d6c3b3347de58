package lgf.shell.boot;

/** Nature d'un échec de lancement, pour la politique de rollback. */
enum FailureClass {
    /** Le payload ne peut pas être chargé ou atteint (classe, méthode, liaison). */
    STRUCTURAL,
    /** Le payload s'est lancé puis a échoué de lui-même. */
    PAYLOAD;

    static FailureClass classify(Throwable failure) {
        return failure instanceof LinkageError || failure instanceof ReflectiveOperationException
                ? STRUCTURAL : PAYLOAD;
    }
}
