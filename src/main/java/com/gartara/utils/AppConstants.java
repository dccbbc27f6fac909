/*
 * Holds the fixed strings and numbers shared across the app: preference, intent and saved-state
 * keys, web addresses, names of remote tables and their columns, and remote-config parameter
 * names. Most fields are public static but not final, so any code can reassign them at runtime.
 * Only the first four are compile-time constants. The values are lookup keys, not display text, so
 * they must be kept exactly as written, including their case and the mix of Portuguese and
 * English.
 */
package com.gartara.utils;

public class AppConstants {

    /**
     * These four are static final primitives and strings, so their values are inlined into every
     * class that reads them, and changing one means rebuilding those classes.
     */
    public static final String appName = "gartara";
    public static final int maxSearchDistance = 1500;
    public static final int maxNearbyCount = 100;
    public static final int minDisplacement = 500;

    /**
     * Unlike the constants above, this is not final, so a caller can change it for the whole
     * process and later readers see the new value.
     */
    public static int retryCount = 3;

    /**
     * Preferences keys
     */
    public static String keyCheckOtherInstallations = "check_other_installations";
    /**
     * keyLastRaceId is lowercase and keyCurrentRaceId is uppercase; keys are compared exactly, so
     * neither spelling can be normalised without breaking stored values.
     */
    public static String keyLastRaceId = "last_race_id";
    public static String keyCurrentRaceId = "CURRENT_RACE_ID";
    public static String keyRaceIdExtra = "idCorrida";
    /**
     * An int request code rather than a key, kept with the race keys above.
     */
    public static int requestCodeRace = 101;

    public static String keyMeetingRequest = "MEETING_REQUEST";
    public static String keyHasUpdate = "HAS_UPDATE";
    /**
     * Two full addresses of plain-text files, one for the released app and one for test; neither
     * is built from urlSite.
     */
    public static String urlAppVersion = "http://www.ridehub.example/new_version_app_driver.txt";
    public static String urlTestVersion = "http://www.ridehub.example/new_version_teste.txt";
    public static String keyDataDirections = "data_directions";
    public static String keyObjectId = "OBJECT_ID";
    public static String keyStatusDriver = "STATUS_DRIVER";

    /**
     * Urls
     */
    public static String urlSite = "http://www.ridehub.example/";
    /**
     * Built by joining onto urlSite when the class is initialised. Because urlSite is not final,
     * reassigning it later leaves this and the other derived addresses unchanged.
     */
    public static String urlServiceFeeHelp = urlSite +
            "mototaxistas/como-funciona-a-taxa-de-servico/";
    /**
     * The same host with and without the www prefix, kept as two separate values; neither is
     * derived from urlSite.
     */
    public static String urlCentralDriver = "http://www.centralmototaxista.ridehub.example";
    public static String urlCentralDriverAlt = "http://centralmototaxista.ridehub.example";
    public static String urlChargingPoints = urlSite +
            "mototaxistas/pontos-de-recarga/";

    public static String urlContactDriver = urlSite +
            "mototaxistas/fale-conosco-mototaxista/";

    /**
     * Opens a PDF through an embedded web viewer, passing the document address in the url query
     * parameter; urlUsageManual follows the same pattern.
     */
    public static String urlConductManual = "http://drive.google.com/viewerng/viewer?embedded=true" +
            "&url=http://www.ridehub.example/manual-conduta-mototaxista.pdf";

    public static String urlUsageManual = "http://drive.google.com/viewerng/viewer?embedded=true" +
            "&url=http://ridehub.example/manual-uso-mototaxista.pdf";

    public static String urlFaq =
            "http://www.ridehub.example/" +
                    "duvidas-frequentes-utilizacao-do-app/";

    /**
     * Keys for tracking state kept while a race runs: the tracking flag, the distance gathered so
     * far and the taximeter flag.
     */
    public static String keyTrackRace = "track_race";
    public static String keyTotalDistance = "total_distance_tracked";
    public static String keyTaximeterActive = "TAXIMETER_ACTIVE";


    public static String keyCityId = "city_id";
    public static String keyCityName = "city_name";

    /**
     * These saved-state keys share a SAVED_INSTANCE prefix, which keeps them apart from the other
     * keys in this class.
     */
    public static String stateChronometer = "SAVED_INSTANCE_CHRONOMETER";
    public static String stateRaceId = "SAVED_INSTANCE_RACE_ID";
    public static String stateRaceAccept = "SAVED_INSTANCE_RACE_ACCEPT";

    /**
     * Table Race
     */
    public static String fieldPromoCode = "codigo_promocional";
    public static String fieldDriverRating = "nota_motorista";
    public static String fieldDriverComment = "comentario_motorista";
    /**
     * FinishRaceDialog writes this same column name as a literal when it stores the fare, so the
     * two must stay equal.
     */
    public static String fieldTotal = "total";
    public static String fieldStatus = "status";
    public static String fieldOrigin = "origem";
    public static String fieldDate = "data";
    public static String fieldBoardingDuration = "duracao_embarque";
    public static String fieldDeliveryDuration = "duracao_entrega";
    public static String fieldClient = "cliente";
    public static String fieldNumber = "numero";
    /**
     * Holds the same column name as fieldBoardingDuration, so both refer to one column.
     */
    public static String fieldBoardingDurationAlt = "duracao_embarque";
    public static String fieldFirstRace = "primeira_corrida";
    public static String fieldTaxista = "taxista";
    public static String fieldOriginGeoPoint = "origemGeoPoint";
    public static String fieldCancelReason = "justificativa_cancelamento_motorista";
    public static String fieldCreditStatus = "status_credito";
    public static String fieldDestinationCoords = "destino_coordenadas";
    public static String fieldPaymentMethod = "metodo_pagamento";
    public static String fieldBoardingDistance = "distancia_embarque";
    public static String fieldDestinationDistance = "distancia_destino";
    public static String fieldFinalCoords = "final_coordenadas";
    /**
     * This has the same value as fieldDriverDisposableCap, which is listed under the driver table.
     */
    public static String fieldDisposableCap = "touca_descartavel";


    /**
     * Table Driver
     */
    public static String classTaxista = "Taxista";

    public static String fieldEmail = "email";
    public static String fieldName = "nome";
    public static String fieldMobile = "celular";
    public static String fieldPlate = "placa";
    public static String fieldMotorcycleModel = "modeloMoto";
    public static String fieldYear = "ano";
    public static String fieldLicenseNumber = "numero_alvara";
    public static String fieldPhoto = "foto";
    public static String fieldDebitMachine = "maquina_debito";
    public static String fieldCreditMachine = "maquina_credito";
    public static String fieldVouchers = "vouchers";
    public static String fieldDriverDisposableCap = "touca_descartavel";
    public static String fieldFree = "livre";
    public static String fieldCredits = "creditos";
    public static String fieldTestAccount = "conta_teste";
    public static String fieldRegularized = "regularizado";
    public static String fieldCity = "cidade";
    /**
     * The only driver column name here that is written in English.
     */
    public static String fieldBlocked = "blocked";

    /**
     * Table RaceRating
     */
    public static String classRaceRating = "AvaliacaoCorrida";
    /**
     * classRace and classCorrida differ only in the case of the first letter. They are different
     * strings, so the one a query uses must match the table's real name.
     */
    public static String classRace = "corrida";

    public static String fieldPassengerRatingDriver = "avaliacao_passageiro_mototaxista";
    public static String fieldPassengerRatingHelmet = "avaliacao_passageiro_capacete";
    public static String fieldPassengerRatingBike = "avaliacao_passageiro_moto";

    public static String fieldPassengerComments = "comentarios_passageiro";
    public static String fieldDriverComments = "comentarios_mototaxista";
    public static String fieldDriverRatingPassenger = "avaliacao_mototaxista_passageiro";

    /**
     * Table Client
     */

    public static String fieldClientName = "nome";
    public static String fieldPhone = "telefone";
    public static String fieldHideMobile = "esconder_celular";
    /**
     * Same value as fieldCity.
     */
    public static String fieldCityAlt = "cidade";
    public static String fieldPhotoThumbnail = "foto_thumbnail";
    public static String fieldDriverMessage = "messagem_motorista";

    /**
     * Table CreditStatus
     */
    public static String classCreditStatus = "StatusCredito";
    public static String fieldDescription = "descricao";
    public static String fieldCityRegularized = "regularizada";
    public static String fieldCreditValue = "valor_credito";
    public static String fieldFreeRides = "corridas_gratuitas";

    //------------------------------------------------------
    public static String fieldTaximeterActive = "mototaximetro_ativo";
    public static String fieldFlagFall = "bandeirada";
    public static String fieldMinimumFare = "valor_minimo";
    public static String fieldMinimumFare2 = "valor_minimo_2";
    public static String fieldFlag1 = "bandeira1";
    public static String fieldFlag2 = "bandeira2";
    public static String fieldFixedFare = "valor_fixo";
    public static String fieldFlag1Schedule = "horario_bandeira1";
    public static String fieldFlag2Schedule = "horario_bandeira2";
    //------------------------------------------------------

    public static String fieldNameExtra = "nome";
    /**
     * The column uses a lowercase Portuguese name, while keyLoadRaceBackground below is a separate
     * uppercase key for the same setting.
     */
    public static String fieldLoadRaceBackground = "carregar_corrida_background";


    public static String fieldTitle = "titulo";
    public static String fieldMessage = "mensagem";
    public static String fieldCoverage = "cobertura";
    public static String fieldImage = "imagem";

    public static String classCorrida = "Corrida";
    public static String classCliente = "Cliente";
    public static String classCreditStatusAlt = "StatusCredito";
    public static String classMensagens = "Mensagens";

    public static String keyTitleActivity = "title_activity";
    public static String keyExtraUrl = "extra_url";
    public static String keyExtraCancel = "extra_cancelament";

    /**
     * Action string for a broadcast, so the sender and the receiver must use this same value.
     */
    public static String actionBroadcastLastRace = "BROADCAST_LAST_RACE";
    public static String keyAutomaticPrice = "AUTOMATIC_PRICE";
    public static String keyTotalPrice = "TOTAL_PRICE";

    public static String keyHasNewLastRace = "HAS_NEW_LAST_RACE";
    public static String keyNewLastRace = "NEW_LAST_RACE";
    public static String keyPinLostRaces = "PIN_LOST_RACES";
    public static String keyLoadRaceBackground = "LOAD_RACE_BACKGROUND";

    /**
     * This key and the next four are parameter names that RemoteConfig reads from the remote
     * config. RemoteConfig falls back to its own defaults when one is absent.
     */
    public static String keyShareCodeActive = "tela_compartilhar_codigo_ativa";
    public static String keySupportPhone = "telefone_atendimento";
    public static String keyAcceptTimeout = "timeAceitar_gartara";
    public static String keyWhatsapp = "phone_whatsapp";
    public static String keyShareMessage = "mensagem_compartilhar_codigo";
    public static String keySearchDistance = "DISTANCE_SEARCH";

    /**
     * A plain mutable int, separate from the final maxSearchDistance; nothing in this class links
     * the two.
     */
    public static int defaultSearchDistance = 8;
}
