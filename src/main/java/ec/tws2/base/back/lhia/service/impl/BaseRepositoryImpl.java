/*
 * Answers user questions by assembling chat messages for a language-model API and saving
 * conversation turns. Each question path loads the stored turns for an identificador, sorts them
 * by detail id and places them behind a fresh system prompt. It then adds one user message that
 * carries retrieved context. The four retrieval paths get that context from local HTTP endpoints,
 * while findProductsByQuestion ranks stored document sections by cosine similarity against an
 * embedding of the question. Only findProductsByQuestion saves the new turns, through
 * guardarConversacion, which reads the textSystem field that the question method sets first.
 */
package ec.tws2.base.back.lhia.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.ModelType;

import ec.tws2.base.back.lhia.dao.ConversacionDAO;
import ec.tws2.base.back.lhia.dao.ConversacionDetalleDAO;
import ec.tws2.base.back.lhia.dao.SeccionDocumentoDAO;
import ec.tws2.base.back.lhia.data.ConversacionUsuario;
import ec.tws2.base.back.lhia.data.RespuestaVector;
import ec.tws2.base.back.lhia.entity.Conversacion;
import ec.tws2.base.back.lhia.entity.ConversacionDetalle;
import ec.tws2.base.back.lhia.entity.SeccionDocumento;
import ec.tws2.base.back.lhia.service.BaseRepository;
import ec.tws2.base.back.lhia.util.UtilLhia;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring singleton service. Every question method overwrites the instance fields iniTextoNew and
 * textSystem, and guardarConversacion reads textSystem later, so the system prompt stored for a
 * new conversation is whichever one was set last.
 */
@Service
public class BaseRepositoryImpl implements BaseRepository {

	private Logger log = Logger.getLogger(BaseRepositoryImpl.class.getName());
	/**
	 * Shared helper for text normalization, embedding parsing, cosine similarity and the
	 * timestamps written to saved rows.
	 */
	UtilLhia util = new UtilLhia();
	/**
	 * System prompt of the latest question call; each question method assigns it and then copies
	 * it into textSystem.
	 */
	String iniTextoNew;

	@Autowired
	private ConversacionDAO conversacionDAO;

	@Autowired
	private ConversacionDetalleDAO conversacionDetalleDAO;

	@Autowired
	private SeccionDocumentoDAO seccionDAO;

	/**
	 * Sent as a Bearer token on every model, embedding and image request.
	 */
	@Value("${openai.apiKey}")
	private String apiKey;

	/**
	 * Embedding endpoint, used only by generateEmbedding.
	 */
	@Value("${openai.url}")
	private String url;

	/**
	 * Chat endpoint shared by respondePreguntasV2, respondePreguntasV2Larga, respondePreguntasV3
	 * and reconocimientoImagen.
	 */
	@Value("${openai.urlAnswer2}")
	private String urlAnswer2;

	/**
	 * Model name put in the body of the three respondePreguntasV* calls; reconocimientoImagen sets
	 * its own model.
	 */
	@Value("${openai.modelAnswer2}")
	private String modelAnswer2;

	/**
	 * Prompt-completion endpoint; only respondePreguntas posts here, and it uses modelAnswer3.
	 */
	@Value("${openai.urlAnswer3}")
	private String urlAnswer3;

	@Value("${openai.modelAnswer3}")
	private String modelAnswer3;

	/**
	 * Default RestTemplate, so any 4xx or 5xx reply throws HttpClientErrorException or
	 * HttpServerErrorException; only reconocimientoImagen catches these.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	private EncodingRegistry registry = Encodings.newLazyEncodingRegistry();
	/**
	 * Counts tokens for the tokens column of saved rows and for generateNumTokens; the counts
	 * follow the jtokkit encoding registered for this model type.
	 */
	private Encoding encoding = registry.getEncodingForModel(ModelType.CUSHMAN_CODEX);
	/**
	 * Read by guardarConversacion as the text of the system row it creates for a new
	 * identificador; empty until a question method runs.
	 */
	private String textSystem = "";

	/**
	 * Delegates to respuestaMilvus, which gets context from the general retrieval endpoint and
	 * answers with up to 500 tokens.
	 */
	@Override
	public String preguntaMilvus(String question, String descripcion, String identificador, String usuario) {
		return respuestaMilvus(question, descripcion, identificador, usuario);

	}

	/**
	 * Delegates to the purchase-history path, whose reply may reach 1000 tokens.
	 */
	@Override
	public String preguntaMilvusVentasDanec(String question, String descripcion, String identificador, String usuario) {
		return respuestaMilvusVentasDanec(question, descripcion, identificador, usuario);

	}
	
	/**
	 * Delegates to the financial-operations path, which queries its own retrieval endpoint.
	 */
	@Override
	public String preguntaMilvusVCisne(String question, String descripcion, String identificador, String usuario) {
		return respuestaMilvusVCisne(question, descripcion, identificador, usuario);

	}

	/**
	 * Delegates to the marketing path, which queries its own retrieval endpoint.
	 */
	@Override
	public String preguntaMilvusAcademico(String question, String descripcion, String identificador, String usuario) {
		return respuestaMilvusAcademico(question, descripcion, identificador, usuario);

	}

	/**
	 * Builds the message list in this order: system prompt, stored user and assistant turns in id
	 * order, then one new user message that joins the retrieved context with the uppercased
	 * question. Returns the model's reply. When retrieval gives no body or an empty contenido, it
	 * returns an empty string without calling the model. Nothing is saved on this path.
	 */
	public String respuestaMilvus(String question, String descripcion, String identificador, String usuario) {

		List<ConversacionUsuario> conversacionUsuario = new ArrayList<ConversacionUsuario>();

		// Spanish instructions: give concise answers that cite document, section and page, stay on
		// the company topic, use only the given context, and copy markdown such as image syntax
		// unchanged because it is processed after the reply.
		iniTextoNew = "entrega respuestas consisas y directas agregando de que document, seccion y pagina se obtuvo la informacion "
				+ "ademas actua como un asistente de la empresa Industrias Ejemplo la cual se dedica a atender las necesidades del mercado nacional en Ecuador "
				+ "Nos caracterizamos por tener un constante mejoramiento tanto en modernos equipos para la planta, como en el desarrollo de los procesos y actividades del personal, "
				+ "enmarcados en el modelo de gestión de calidad de la ISO 9001., " + "ademas no respondas preguntas que se salgan del tema de Industrias Ejemplo, "
				+ "para responder las preguntas usa solamente el contexto entregado"
				+ "1. si en el contexto entregado se encuentra codigo markdown entregalo en las repsuestas tal y como esta en el contexto entregado sin realizar cambios ni aumentar palabras si el codigo esta asi por ejemplo "
				+ "![]() envialo en la respuesta tal y como esta no hagas cambios ya que enviarlo son modificaciones es necesario para procesarlo despues";
		// Kept in textSystem so that a later guardarConversacion for a new identificador stores
		// this prompt as its system row.
		textSystem = iniTextoNew;
		String answer = "";

		// Index 0 keeps the system message ahead of all replayed history.
		conversacionUsuario.add(0, new ConversacionUsuario("system", iniTextoNew));

		List<ConversacionDetalle> conversacion = conversacionDetalleDAO.obtenerConversacion(identificador);

		// The order returned by the DAO is not relied on; turns are sorted by ascending detail id
		// before they are replayed.
		conversacion.sort(
				(objeto1, objeto2) -> Long.compare(objeto1.getId_conversacion_detalle(), objeto2.getId_conversacion_detalle()));

		// Only user and assistant rows are replayed. Stored system rows are skipped, so the fresh
		// prompt at index 0 is the only system message sent.
		for (ConversacionDetalle c : conversacion) {
			if (c.getRol().equals("user")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}

			if (c.getRol().equals("assistant")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}
		}

		// The uppercased question is both the retrieval query and the text shown to the model.
		String pregunta = question.toUpperCase();
		String promptPrincipal = "pregunta del usuario: " + pregunta;
		String prompt = "";
		double scoreFinal = 0;

		// Posts the question as a form field; an HTTP error status throws out of this method,
		// since nothing here catches it.
		RespuestaVector respuestaVector = respondePreguntasMilvus(pregunta).getBody();
		// With no context there is no model call, and the empty answer is returned.
		if (respuestaVector != null && !respuestaVector.getContenido().isEmpty()) {
			StringBuilder resultadoBusqueda = new StringBuilder();
			String documentoInformacion = "Información obtenida de " + respuestaVector.getDocumento();
			resultadoBusqueda.append(documentoInformacion + " es el siguiente:\n");

			// Example: contenido 'Horario 8-17' and question 'cual es el horario?' give 'contexto
			// entregado: Horario 8-17', a newline, then 'pregunta del usuario: CUAL ES EL
			// HORARIO?'.
			prompt = "contexto entregado: " + respuestaVector.getContenido() + "\n";
			System.out.println(prompt);
			String promptCompleto = prompt.concat(promptPrincipal);
			conversacionUsuario.add(new ConversacionUsuario("user", promptCompleto));

			// Chat call capped at 500 tokens, at temperature 0.5.
			answer = respondePreguntasV2(conversacionUsuario);
		}

		log.info("Finalizado " + Instant.now());
		return answer;
	}
	
	/**
	 * Same flow as respuestaMilvus, with four differences: a sales-history system prompt, its own
	 * retrieval endpoint, context labelled as purchase history, and a reply of up to 1000 tokens.
	 * Like the other retrieval paths, it saves nothing.
	 */
	public String respuestaMilvusVentasDanec(String question, String descripcion, String identificador, String usuario) {

		List<ConversacionUsuario> conversacionUsuario = new ArrayList<ConversacionUsuario>();

		// Asks for a short reply as a sales assistant. For a client's history it should recommend
		// the product with the most units sold, and for warehouse questions it should report that
		// warehouse's figures.
		iniTextoNew = "reponde de una manera resumida y actua como un asistente de ventas que entrega un historico de compras de un cliente dependiendo de un producto buscado donde "
				+ "si se consulta acerca del historico de compras de un cliente se recomiende la compra del producto con mas ventas de unidades acorde al historico de compras "
				+ "y si es una consulta en base a bodegas entregar la informacion espeifica de esa bodega en el histico";
		textSystem = iniTextoNew;
		String answer = "";

		conversacionUsuario.add(0, new ConversacionUsuario("system", iniTextoNew));

		List<ConversacionDetalle> conversacion = conversacionDetalleDAO.obtenerConversacion(identificador);

		conversacion.sort(
				(objeto1, objeto2) -> Long.compare(objeto1.getId_conversacion_detalle(), objeto2.getId_conversacion_detalle()));

		for (ConversacionDetalle c : conversacion) {
			if (c.getRol().equals("user")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}

			if (c.getRol().equals("assistant")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}
		}

		String pregunta = question.toUpperCase();
		String promptPrincipal = "pregunta del usuario: " + pregunta;
		String prompt = "";
		double scoreFinal = 0;

		RespuestaVector respuestaVector = respondePreguntasMilvusDanecVentas(pregunta).getBody();
		if (respuestaVector != null && !respuestaVector.getContenido().isEmpty()) {
			StringBuilder resultadoBusqueda = new StringBuilder();
			String documentoInformacion = "Información obtenida de " + respuestaVector.getDocumento();
			resultadoBusqueda.append(documentoInformacion + " es el siguiente:\n");

			// Context is labelled 'historico de compras' instead of 'contexto entregado', matching
			// the wording of this system prompt.
			prompt = "historico de compras: " + respuestaVector.getContenido() + "\n";
			System.out.println(prompt);
			String promptCompleto = prompt.concat(promptPrincipal);
			conversacionUsuario.add(new ConversacionUsuario("user", promptCompleto));

			// Uses the 1000-token variant, double the limit of the other retrieval paths.
			answer = respondePreguntasV2Larga(conversacionUsuario);
		}

		log.info("Finalizado " + Instant.now());
		return answer;
	}
	
	/**
	 * Same flow as respuestaMilvus with a financial-operations assistant prompt and its own
	 * retrieval endpoint; replies are capped at 500 tokens.
	 */
	public String respuestaMilvusVCisne(String question, String descripcion, String identificador, String usuario) {

		List<ConversacionUsuario> conversacionUsuario = new ArrayList<ConversacionUsuario>();

		iniTextoNew = "actua como un asistente de la Caja de Ahorro Modelo llamado Lhia experto en operaciones financieras creado por la empresa 'Soluciones Digitales Ejemplo' "
				+ "(SDE) empresa ubicada en el Ecuador entregando respuestas consisas y directas contestando las preguntas usando el contexto entregado";
		textSystem = iniTextoNew;
		String answer = "";

		conversacionUsuario.add(0, new ConversacionUsuario("system", iniTextoNew));

		List<ConversacionDetalle> conversacion = conversacionDetalleDAO.obtenerConversacion(identificador);

		conversacion.sort(
				(objeto1, objeto2) -> Long.compare(objeto1.getId_conversacion_detalle(), objeto2.getId_conversacion_detalle()));

		for (ConversacionDetalle c : conversacion) {
			if (c.getRol().equals("user")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}

			if (c.getRol().equals("assistant")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}
		}

		String pregunta = question.toUpperCase();
		String promptPrincipal = "pregunta del usuario: " + pregunta;
		String prompt = "";
		double scoreFinal = 0;

		// The question is already uppercase, so the second toUpperCase leaves it unchanged.
		RespuestaVector respuestaVector = respondePreguntasMilvusVCisnes(pregunta.toUpperCase()).getBody();
		if (respuestaVector != null && !respuestaVector.getContenido().isEmpty()) {
			StringBuilder resultadoBusqueda = new StringBuilder();
			String documentoInformacion = "Información obtenida de " + respuestaVector.getDocumento();
			resultadoBusqueda.append(documentoInformacion + " es el siguiente:\n");

			prompt = "contexto entregado: " + respuestaVector.getContenido() + "\n";
			System.out.println(prompt);
			String promptCompleto = prompt.concat(promptPrincipal);
			conversacionUsuario.add(new ConversacionUsuario("user", promptCompleto));

			answer = respondePreguntasV2(conversacionUsuario);
		}

		log.info("Finalizado " + Instant.now());
		return answer;
	}
	
	/**
	 * Same flow as respuestaMilvus with a marketing-expert prompt and its own retrieval endpoint.
	 */
	public String respuestaMilvusAcademico(String question, String descripcion, String identificador, String usuario) {

		List<ConversacionUsuario> conversacionUsuario = new ArrayList<ConversacionUsuario>();

		iniTextoNew = "actua como un asistente experto en Marketing entregando respuestas consisas y directas contestando las preguntas usando el contexto entregado";
		textSystem = iniTextoNew;
		String answer = "";

		conversacionUsuario.add(0, new ConversacionUsuario("system", iniTextoNew));

		List<ConversacionDetalle> conversacion = conversacionDetalleDAO.obtenerConversacion(identificador);

		conversacion.sort(
				(objeto1, objeto2) -> Long.compare(objeto1.getId_conversacion_detalle(), objeto2.getId_conversacion_detalle()));

		for (ConversacionDetalle c : conversacion) {
			if (c.getRol().equals("user")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}

			if (c.getRol().equals("assistant")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}
		}

		String pregunta = question.toUpperCase();
		String promptPrincipal = "pregunta del usuario: " + pregunta;
		String prompt = "";
		double scoreFinal = 0;

		RespuestaVector respuestaVector = respondePreguntasMilvusAcademico(pregunta.toUpperCase()).getBody();
		if (respuestaVector != null && !respuestaVector.getContenido().isEmpty()) {
			StringBuilder resultadoBusqueda = new StringBuilder();
			String documentoInformacion = "Información obtenida de " + respuestaVector.getDocumento();
			resultadoBusqueda.append(documentoInformacion + " es el siguiente:\n");

			prompt = "contexto entregado: " + respuestaVector.getContenido() + "\n";
			System.out.println(prompt);
			String promptCompleto = prompt.concat(promptPrincipal);
			conversacionUsuario.add(new ConversacionUsuario("user", promptCompleto));

			answer = respondePreguntasV2(conversacionUsuario);
		}

		log.info("Finalizado " + Instant.now());
		return answer;
	}

	/**
	 * Answers from stored document sections instead of a retrieval service. It embeds the question
	 * and keeps each section that raises the running best cosine similarity to at least 0.5. The
	 * best sections go to the model as context along with the history, and a non-empty reply is
	 * saved as a user turn and an assistant turn. When no section qualifies, the model still runs
	 * and is told the information was not found.
	 */
	@Override
	public String findProductsByQuestion(String question, String descripcion, String identificador, String usuario) {

		List<ConversacionUsuario> conversacionUsuario = new ArrayList<ConversacionUsuario>();

		// Asks for clear answers as a company expert, within 250 tokens, and tells the model to
		// refuse questions outside the given context; the request itself allows 500 tokens.
		iniTextoNew = "Responde de manera clara y precisa actuando como una persona experta en la empresa 'Soluciones Digitales Ejemplo' (SDE)"
				+ "antes de responder las preguntas sigue las siguientes indicaciones: 1. responde utilizando solamente 250 tokens"
				+ "2. enfocate en solo repsonder preguntas sobre la empresa SDE si se relaizan preguntas no referentes al contexto entregado no las respondas";
		textSystem = iniTextoNew;

		conversacionUsuario.add(0, new ConversacionUsuario("system", iniTextoNew));

		List<ConversacionDetalle> conversacion = conversacionDetalleDAO.obtenerConversacion(identificador);

		conversacion.sort(
				(objeto1, objeto2) -> Long.compare(objeto1.getId_conversacion_detalle(), objeto2.getId_conversacion_detalle()));

		for (ConversacionDetalle c : conversacion) {
			if (c.getRol().equals("user")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}

			if (c.getRol().equals("assistant")) {
				conversacionUsuario.add(new ConversacionUsuario(c.getRol(), c.getMensaje()));
			}
		}

		// An empty question becomes the greeting 'usuario: hola'; otherwise it is uppercased with
		// one trailing space, e.g. 'precio?' becomes 'PRECIO? '.
		String pregunta = question.isEmpty() ? "usuario: hola" : question.toUpperCase() + " ";
		// Newlines are removed only from the text shown to the model; pregunta keeps them and is
		// the value stored in the pregunta column.
		String promptPrincipal = pregunta.replaceAll("\n", "");
		// The query is uppercased, passed through util.quitarTildes and stripped of '¿' and '?'.
		// generateEmbeddingsForProducts applies the same uppercase and quitarTildes steps to
		// section text, so both sides of the comparison are normalized alike.
		String embedding = generateEmbedding(util.quitarTildes(pregunta.toUpperCase()).replace("¿", "").replace("?", ""));
		log.info("--------------------llego acaaaaaaaaaaaaaaaaaa " + Instant.now());
		// Every candidate section for descripcion is scored in memory, one cosine similarity each.
		List<SeccionDocumento> secciones = obtenerPrompts(descripcion);
		log.info("--------------------pasooooooooooooooooooooooooooooo " + Instant.now());
		double maxSimilarity = 0;
		String prompt = "";
		double scoreFinal = 0;

		List<SeccionDocumento> masSimilar = new ArrayList<SeccionDocumento>();

		// Solo se conservan las secciones que superan la mejor similitud hasta el momento y llegan a 0.5
		for (SeccionDocumento seccion : secciones) {

			// Example: similarities 0.3, 0.6, 0.55, 0.7 in that order raise the maximum at 0.3,
			// 0.6 and 0.7. 0.3 is below 0.5 and 0.55 never beats 0.6, so masSimilar ends with the
			// 0.6 and 0.7 sections.
			double similarity = util.cosineSimilarity(embedding, seccion.getEmbedding());

			if (similarity > maxSimilarity) {
				System.out.println("similar: " + similarity);
				System.out.println("mas similar: " + maxSimilarity);
				maxSimilarity = similarity;
				// A score is written only on sections that raise the maximum; because the maximum
				// only grows, masSimilar fills in ascending score order.
				seccion.setScore(maxSimilarity);
				System.out.println("mas similar final: " + maxSimilarity);

				if (maxSimilarity >= 0.5) {
					masSimilar.add(seccion);
				}

			}
		}
		if (masSimilar.size() > 0) {

			// The descending sort puts the highest score first, e.g. 0.6, 0.7 becomes 0.7, 0.6, so
			// get(0) below is the best match.
			Comparator<SeccionDocumento> scoreComparator = (p1, p2) -> Double.compare(p2.getScore(), p1.getScore());
			Collections.sort(masSimilar, scoreComparator);

			StringBuilder resultadoBusqueda = new StringBuilder();
			int count = 0;
			for (SeccionDocumento seccion : masSimilar) {
				// Sections are numbered from 0 in score order, and each label comes before that
				// section's text.
				resultadoBusqueda.append("el resultado de la informacion " + count++ + " es el siguiente:\n");

				resultadoBusqueda.append(seccion.getTexto()).append("\n\n");

				System.out.println(seccion.getTexto() + " " + seccion.getScore());
			}

			// Top score, saved with both new turns.
			scoreFinal = masSimilar.get(0).getScore();

			// The context names only the best section's document, though text from every kept
			// section follows it.
			prompt = "contexto: el resultado de " + masSimilar.get(0).getDocumento().getNombre() + " es el siguiente: \n"
					+ resultadoBusqueda + "\n";

			// Scores on the section objects are reset to 0.0 once the prompt is built; scoreFinal
			// already holds the top value.
			for (SeccionDocumento seccion : masSimilar) {
				seccion.setScore(0.0);

			}

		} else {
			// With no section at or above 0.5, the model is told the information was not found and
			// still answers.
			prompt = "contexto: no se encontro la informacion\n";
		}

		// Final user message: the context, then 'pregunta: ' and the question without newlines.
		String promptCompleto = prompt.concat("pregunta: " + promptPrincipal);

		System.out.println(promptCompleto);
		conversacionUsuario.add(new ConversacionUsuario("user", promptCompleto));

		// Chat call with 500 tokens at temperature 0.5; an HTTP error propagates and nothing is
		// saved.
		String answer = respondePreguntasV2(conversacionUsuario);

		// An empty reply saves nothing, so the next call replays the same history.
		if (!answer.isEmpty()) {
			// Call without a rol. For a new identificador it creates the conversation and its
			// system row from textSystem; for an existing one it saves nothing. It must come first
			// because guardarConversacion stores a user or assistant row only when the
			// conversation already exists.
			guardarConversacion(identificador, usuario, "", "", 0, 0, "");
			// Stores the full prompt with context, its token count and the top score, with the raw
			// question in pregunta; the assistant row follows with the reply's count. After a
			// first call the identificador has three rows: system, user, assistant.
			guardarConversacion(identificador, usuario, "user", promptCompleto, scoreFinal, encoding.countTokens(promptCompleto), pregunta);
			guardarConversacion(identificador, usuario, "assistant", answer, scoreFinal, encoding.countTokens(answer), "");
		}

		return answer;

	}

	/**
	 * If a conversation with this identificador exists and rol is non-empty, saves one detail row;
	 * an empty rol is skipped. If none exists, it only creates the Conversacion and a system
	 * detail holding textSystem, ignoring rol, mensaje, score, prompts and pregunta.
	 */
	public void guardarConversacion(String identificador, String usuario, String rol, String mensaje, double score, int prompts, String pregunta) {
		if (conversacionDAO.existsByIdentificador(identificador)) {


			if (!rol.isEmpty()) {
				ConversacionDetalle conversacion_detalle = new ConversacionDetalle();
				conversacion_detalle.setRol(rol);
				conversacion_detalle.setMensaje(mensaje);
				conversacion_detalle.setScore(score);
				conversacion_detalle.setTokens(prompts);
				// existsByIdentificador was just true, so the Optional is expected to hold the
				// conversation; this lookup runs once per saved row.
				conversacion_detalle.setId_conversacion(conversacionDAO.findByIdentificador(identificador).get());
				conversacion_detalle.setFecha(this.util.fechaEcuador());
				conversacion_detalle.setPregunta(pregunta);
				conversacionDetalleDAO.save(conversacion_detalle);
			}
		} else {
			Conversacion nueva_conversacion = new Conversacion();
			ConversacionDetalle conversacion_detalle = new ConversacionDetalle();
			nueva_conversacion.setUsuario(usuario);
			nueva_conversacion.setIdentificador(identificador);
			nueva_conversacion.setFecha(this.util.fechaEcuador());
			Conversacion aux = conversacionDAO.save(nueva_conversacion);

			conversacion_detalle.setRol("system");
			conversacion_detalle.setScore(0.0);
			// textSystem holds the prompt of the most recent question method on this instance.
			conversacion_detalle.setMensaje(textSystem);
			conversacion_detalle.setTokens(0);
			conversacion_detalle.setId_conversacion(aux);
			conversacion_detalle.setFecha(this.util.fechaEcuador());
			conversacion_detalle.setPregunta("");
			conversacionDetalleDAO.save(conversacion_detalle);
		}
	}

	/**
	 * Sends the question as a form-encoded 'pregunta' field to the local general retrieval
	 * endpoint and maps the JSON reply onto RespuestaVector. The three methods below differ only
	 * in the endpoint path.
	 */
	public ResponseEntity<RespuestaVector> respondePreguntasMilvus(String pregunta) {

		MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
		requestBody.add("pregunta", pregunta);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(requestBody, headers);

		return restTemplate.postForEntity("http://localhost:8000/pregunta_milvus", request,
				RespuestaVector.class);
	}
	
	public ResponseEntity<RespuestaVector> respondePreguntasMilvusDanecVentas(String pregunta) {

		MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
		requestBody.add("pregunta", pregunta);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(requestBody, headers);

		return restTemplate.postForEntity("http://localhost:8000/pregunta_milvus_danec_ventas", request,
				RespuestaVector.class);
	}
	
	public ResponseEntity<RespuestaVector> respondePreguntasMilvusVCisnes(String pregunta) {

		MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
		requestBody.add("pregunta", pregunta);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(requestBody, headers);

		return restTemplate.postForEntity("http://localhost:8000/pregunta_milvus_vcisne", request,
				RespuestaVector.class);
	}
	
	public ResponseEntity<RespuestaVector> respondePreguntasMilvusAcademico(String pregunta) {

		MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
		requestBody.add("pregunta", pregunta);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(requestBody, headers);

		return restTemplate.postForEntity("http://localhost:8000/pregunta_milvus_academico", request,
				RespuestaVector.class);
	}

	/**
	 * Embeds every section returned by listadoProductosNG and saves it with generado set to 1.
	 * Each section takes one embedding request, and a failure stops the loop after the earlier
	 * sections have been saved.
	 */
	@Override
	public void generateEmbeddingsForProducts() {
		List<SeccionDocumento> lstSeccion = seccionDAO.listadoProductosNG();
		for (SeccionDocumento seccion : lstSeccion) {
			String prompt = seccion.getTexto();
			System.out.println(prompt);
			// Applies the uppercase and util.quitarTildes steps that findProductsByQuestion
			// applies to questions, so stored embeddings and query embeddings are built from text
			// in the same form.
			seccion.setEmbedding(generateEmbedding(util.quitarTildes(prompt.toUpperCase())));
			seccion.setGenerado(1L);
			seccionDAO.save(seccion);
		}

	}

	/**
	 * Prompt-completion call with modelAnswer3, 250 tokens and the given temperature; returns
	 * choices[0].text with role labels removed.
	 */
	public String respondePreguntas(String prompt, Double temp) {

		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", modelAnswer3);
		requestBody.put("prompt", prompt);
		requestBody.put("max_tokens", 250);
		requestBody.put("temperature", temp);
		requestBody.put("stop", "[\" user:\", \" assistant:\"]");

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(requestBody, headers);

		ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer3, request, Map.class);

		JSONObject responseJson = new JSONObject(response.getBody());

		JSONArray choices = responseJson.getJSONArray("choices");
		JSONObject choiceObj = (JSONObject) choices.get(0);
		// This endpoint returns plain text under 'text', not a message object as the chat calls
		// do.
		String text = (String) choiceObj.get("text");

		// Removes every occurrence of 'Assistant:', 'assistant:' and 'RESPUESTA:'. None of them
		// contain regex metacharacters, so replaceAll acts as a literal replace.
		return text.replaceAll("Assistant:", "").replaceAll("assistant:", "").replaceAll("RESPUESTA:", "");

	}

	/**
	 * Recomputes the tokens column for every user and assistant row in the table and saves each
	 * row. Other roles keep their stored count, which guardarConversacion writes as 0 for system
	 * rows.
	 */
	@Override
	public void generateNumTokens() {
		List<ConversacionDetalle> listaConversacionDetalle = conversacionDetalleDAO.findAll();

		for (ConversacionDetalle conversacionDetalle : listaConversacionDetalle) {
			if (conversacionDetalle.getRol().equals("user") || conversacionDetalle.getRol().equals("assistant")) {
				conversacionDetalle.setTokens(encoding.countTokens(conversacionDetalle.getMensaje()));
				conversacionDetalleDAO.save(conversacionDetalle);
			}
		}
	}

	/**
	 * Requests one 3072-dimension embedding of the given text from the model named in the body.
	 */
	public String generateEmbedding(String prompt) {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("input", prompt);
		jsonObject.put("model", "text-embedding-3-large");
		jsonObject.put("dimensions", 3072);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<String> requestEntity = new HttpEntity<>(jsonObject.toString(), headers);

		ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

		JSONObject responseJson = new JSONObject(responseEntity.getBody());

		JSONArray embeddingArray = responseJson.getJSONArray("data");
		// For one input, data holds one element, so join returns that element's JSON text with no
		// separator. util.parseEmbedding turns it into the String form that sections store and
		// cosineSimilarity reads.
		return util.parseEmbedding(embeddingArray.join("embedding"));
	}

	/**
	 * Chat call with the full message list at temperature 0.5 and up to 500 tokens; returns
	 * choices[0].message.content. An error status throws from postForEntity, and a reply without
	 * choices throws from getJSONArray.
	 */
	private String respondePreguntasV2(List<ConversacionUsuario> lstConversation) {

		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", modelAnswer2);
		requestBody.put("temperature", 0.5);
		// RestTemplate's JSON message converter serializes the ConversacionUsuario objects.
		requestBody.put("messages", lstConversation);
		requestBody.put("max_tokens", 500);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(requestBody, headers);

		ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer2, request, Map.class);

		JSONObject responseJson = new JSONObject(response.getBody());

		JSONArray choices = responseJson.getJSONArray("choices");
		JSONObject choiceObj = (JSONObject) choices.get(0);
		JSONObject messageObj = (JSONObject) choiceObj.get("message");
		return (String) messageObj.get("content");
	}

	/**
	 * Public entry point for the image check.
	 */
	@Override
	public ResponseEntity<?> respuestaImagen() {
		return reconocimientoImagen();
	}

	/**
	 * Asks the model whether an image is a payment receipt, expecting JSON with respuesta true or
	 * false, and returns the content plus the prompt token count. It never throws: HTTP errors
	 * keep their status, and anything else maps to 500.
	 */
	private ResponseEntity<?> reconocimientoImagen() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setBearerAuth(apiKey);

		Map<String, Object> textContent = new HashMap<>();
		textContent.put("type", "text");
		textContent.put("text", "verifica si la imagen corresponde a un comprobante de pago, si es asi devuelve en formato json como respuesta con el parametro respuesta: true"
				+ " ,caso contrario respuesta: false");

		Map<String, Object> image = new HashMap<>();
		// The image is a fixed URL; no image comes from the caller.
		image.put("url", "https://upload.wikimedia.org/wikipedia/commons/thumb/6/64/Collage_of_Six_Cats-02.jpg/500px-Collage_of_Six_Cats-02.jpg");

		Map<String, Object> imageContent = new HashMap<>();
		imageContent.put("type", "image_url");
		imageContent.put("image_url", image);

		Map<String, Object> userMessage = new HashMap<>();
		userMessage.put("role", "user");
		userMessage.put("content", Arrays.asList(textContent, imageContent));

		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", "gpt-4o");
		requestBody.put("messages", Collections.singletonList(userMessage));
		// 10 tokens leaves room for only a very short reply, such as the requested respuesta flag.
		requestBody.put("max_tokens", 10);

		HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

		try {
			ResponseEntity<String> response = restTemplate.exchange(urlAnswer2, HttpMethod.POST, entity, String.class);

			// A non-JSON reply is rejected and reaches the generic handler below as a 500. A
			// missing Content-Type header makes getContentType() null, which ends the same way.
			if (!response.getHeaders().getContentType().includes(MediaType.APPLICATION_JSON)) {
				throw new IllegalArgumentException("Invalid content type received: " + response.getHeaders().getContentType());
			}

			ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = mapper.readTree(response.getBody());
			// path returns a missing node instead of null, so absent fields give empty text and
			// prompt_tokens 0. An absent choices array makes get(0) return null, and the failure
			// goes to the 500 handler.
			String content = rootNode.path("choices").get(0).path("message").path("content").asText();
			int promptTokens = rootNode.path("usage").path("prompt_tokens").asInt();

			Map<String, Object> result = new HashMap<>();
			result.put("content", content);
			result.put("prompt_tokens", promptTokens);

			return ResponseEntity.ok(result);
		} catch (HttpClientErrorException | HttpServerErrorException e) {
			// Keeps the upstream status and passes its body under 'error'.
			return ResponseEntity.status(e.getStatusCode()).body(Collections.singletonMap("error", e.getResponseBodyAsString()));
		} catch (Exception e) {
			return ResponseEntity.status(500).body(Collections.singletonMap("error", "An unexpected error occurred: " + e.getMessage()));
		}
	}

	/**
	 * Same as respondePreguntasV2, but the reply may reach 1000 tokens.
	 */
	private String respondePreguntasV2Larga(List<ConversacionUsuario> lstConversation) {

		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", modelAnswer2);
		requestBody.put("temperature", 0.5);
		requestBody.put("messages", lstConversation);
		requestBody.put("max_tokens", 1000);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(requestBody, headers);

		ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer2, request, Map.class);

		JSONObject responseJson = new JSONObject(response.getBody());

		JSONArray choices = responseJson.getJSONArray("choices");
		JSONObject choiceObj = (JSONObject) choices.get(0);
		JSONObject messageObj = (JSONObject) choiceObj.get("message");
		return (String) messageObj.get("content");
	}

	/**
	 * Sends one user message with no system prompt or history, up to 240 tokens at the caller's
	 * temperature.
	 */
	private String respondePreguntasV3(String pregunta, Double temp) {

		List<ConversacionUsuario> conversacionUsuario = new ArrayList<ConversacionUsuario>();

		conversacionUsuario.add(new ConversacionUsuario("user", pregunta));

		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("model", modelAnswer2);
		requestBody.put("messages", conversacionUsuario);
		requestBody.put("max_tokens", 240);
		requestBody.put("temperature", temp);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", "Bearer " + apiKey);

		HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(requestBody, headers);

		ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer2, request, Map.class);

		JSONObject responseJson = new JSONObject(response.getBody());

		JSONArray choices = responseJson.getJSONArray("choices");
		JSONObject choiceObj = (JSONObject) choices.get(0);
		JSONObject messageObj = (JSONObject) choiceObj.get("message");
		return (String) messageObj.get("content");
	}

	/**
	 * Loads the candidate sections for descripcion through findAllRoles; findProductsByQuestion
	 * compares their embeddings with the question's.
	 */
	public List<SeccionDocumento> obtenerPrompts(String descripcion) {
		log.info("LLego a pedir productos ------------------------------**************************");

		return seccionDAO.findAllRoles(descripcion);
	}

	/**
	 * Sums tokens between the two dates through the DAO. The query runs twice, once for the null
	 * check and once for the value, and a null result gives 0.
	 */
	@Override
	public int obtenerTokens(Date fecha1, Date fecha2) {
		if (conversacionDetalleDAO.obtenerTokens(fecha1, fecha2) != null) {
			return Integer.valueOf(conversacionDetalleDAO.obtenerTokens(fecha1, fecha2));
		} else {
			return 0;
		}

	}
}
